/*
 * Stand-in for Yandex MapKit (no registry serves it): a line on the map.
 */
package com.yandex.mapkit.map;

public class PolylineMapObject extends MapObject {
    PolylineMapObject() { }

    public void setStrokeColor(int color) { }
    public void setStrokeWidth(float width) { }
    public void setOutlineColor(int color) { }
    public void setOutlineWidth(float width) { }
}
