/*
 * Stand-in for Yandex MapKit (no registry serves it): hears that the map has loaded.
 */
package com.yandex.mapkit.map;

public interface MapLoadedListener {
    void onMapLoaded(MapLoadStatistics statistics);
}
