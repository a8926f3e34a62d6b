/*
 * Stand-in for Yandex MapKit (no registry serves it): hears camera moves.
 */
package com.yandex.mapkit.map;

public interface CameraListener {
    void onCameraPositionChanged(Map map, CameraPosition cameraPosition,
            CameraUpdateReason reason, boolean finished);
}
