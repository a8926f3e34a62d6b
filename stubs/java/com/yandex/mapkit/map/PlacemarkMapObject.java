/*
 * Stand-in for Yandex MapKit (no registry serves it): a marker on the map; it keeps its point, icon and direction.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

public class PlacemarkMapObject extends MapObject {
    private Point geometry;
    private ImageProvider icon;
    private float direction;

    public void setGeometry(Point geometry) { this.geometry = geometry; }
    public Point getGeometry() { return geometry; }
    public void setIcon(ImageProvider icon) { this.icon = icon; }
    public void setIcon(ImageProvider icon, IconStyle style) { this.icon = icon; }
    public ImageProvider getIcon() { return icon; }
    public void setDirection(float direction) { this.direction = direction; }
    public float getDirection() { return direction; }
}
