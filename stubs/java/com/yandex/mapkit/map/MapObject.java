/*
 * Stand-in for Yandex MapKit (no registry serves it): an object on the map; it keeps whether it shows and its order.
 */
package com.yandex.mapkit.map;

public class MapObject {
    private boolean visible = true;
    private float zIndex;

    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public float getZIndex() { return zIndex; }
}
