/*
 * Stand-in for Yandex MapKit (no registry serves it): a circle on the map; nothing is drawn.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;

public class CircleMapObject extends MapObject {
    public void setGeometry(Circle geometry) { }
    public void setFillColor(int color) { }
    public void setStrokeColor(int color) { }
    public void setStrokeWidth(float width) { }
}
