/*
 * Stand-in for Yandex MapKit (no registry serves it): the window that holds the map.
 */
package com.yandex.mapkit.map;

public class MapWindow {
    private final Map map = new Map();

    public Map getMap() { return map; }

    /** The map view is shown: the map tells its listener it has loaded. */
    public void shown() { map.loaded(); }
}
