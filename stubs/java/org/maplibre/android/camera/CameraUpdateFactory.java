/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): makes camera changes.
 */
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate bearingTo(double bearing) { return map -> new CameraPosition.Builder(map.getCameraPosition()).bearing(bearing).build(); }
    public static CameraUpdate zoomIn() { return map -> new CameraPosition.Builder(map.getCameraPosition()).zoom(map.getCameraPosition().zoom + 1).build(); }
    public static CameraUpdate zoomOut() { return map -> new CameraPosition.Builder(map.getCameraPosition()).zoom(map.getCameraPosition().zoom - 1).build(); }
    public static CameraUpdate newCameraPosition(CameraPosition position) { return map -> position; }

    public static CameraUpdate newLatLngZoom(LatLng target, double zoom) {
        return map -> new CameraPosition(target, zoom, map.getCameraPosition().bearing);
    }

    /** The bounds' centre at the zoom whose world spans them; padding is ignored. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double span = Math.max(bounds.getLatNorth() - bounds.getLatSouth(), bounds.getLonEast() - bounds.getLonWest());
        double zoom = Math.log(360 / Math.max(span, 1e-6)) / Math.log(2);
        return map -> new CameraPosition(bounds.getCenter(), zoom, map.getCameraPosition().bearing);
    }

    private CameraUpdateFactory() {}
}
