/*
 * Stand-in for Yandex MapKit (no registry serves it): a marker on the map; nothing is drawn.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

public class PlacemarkMapObject extends MapObject {
    public void setGeometry(Point geometry) { }
    public void setIcon(ImageProvider icon) { }
    public void setIcon(ImageProvider icon, IconStyle style) { }
    public void setDirection(float direction) { }
}
