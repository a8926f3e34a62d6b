/*
 * Stand-in for Yandex MapKit (no registry serves it): a circle on the map; it keeps its geometry and colours.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;

public class CircleMapObject extends MapObject {
    private Circle geometry;
    private int fillColor, strokeColor;
    private float strokeWidth;

    CircleMapObject(Circle geometry) { this.geometry = geometry; }

    public void setGeometry(Circle geometry) { this.geometry = geometry; }
    public Circle getGeometry() { return geometry; }
    public void setFillColor(int color) { fillColor = color; }
    public void setStrokeColor(int color) { strokeColor = color; }
    public void setStrokeWidth(float width) { strokeWidth = width; }
}
