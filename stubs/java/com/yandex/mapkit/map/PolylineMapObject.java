/*
 * Stand-in for Yandex MapKit (no registry serves it): a line on the map; it keeps its points and style.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polyline;

public class PolylineMapObject extends MapObject {
    private final Polyline geometry;
    private int strokeColor, outlineColor;
    private float strokeWidth, outlineWidth;

    PolylineMapObject(Polyline geometry) { this.geometry = geometry; }

    public Polyline getGeometry() { return geometry; }
    public void setStrokeColor(int color) { strokeColor = color; }
    public void setStrokeWidth(float width) { strokeWidth = width; }
    public void setOutlineColor(int color) { outlineColor = color; }
    public void setOutlineWidth(float width) { outlineWidth = width; }
}
