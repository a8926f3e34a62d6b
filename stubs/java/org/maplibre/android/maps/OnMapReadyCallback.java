/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): hears that the map is ready.
 */
package org.maplibre.android.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapLibreMap map);
}
