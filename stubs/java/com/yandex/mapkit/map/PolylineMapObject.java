/*
 * Stand-in for Yandex MapKit (no registry serves it): a line on the map; it keeps its points.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polyline;

public class PolylineMapObject extends MapObject {
    private final Polyline geometry;

    PolylineMapObject(Polyline geometry) { this.geometry = geometry; }

    public Polyline getGeometry() { return geometry; }
    public void setStrokeColor(int color) { }
    public void setStrokeWidth(float width) { }
    public void setOutlineColor(int color) { }
    public void setOutlineWidth(float width) { }
}
