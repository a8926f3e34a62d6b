/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): a change of the camera.
 */
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapLibreMap map);
}
