/*
 * Stand-in for Yandex MapKit (no registry serves it): an object on the map; nothing is drawn.
 */
package com.yandex.mapkit.map;

public class MapObject {
    public void setVisible(boolean visible) { }
    public void setZIndex(float zIndex) { }
}
