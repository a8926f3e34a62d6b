/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): where the camera looks.
 */
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

/**
 * Holds only target, zoom and bearing, while MapLibre's camera position also carries tilt and
 * padding.
 */
public final class CameraPosition {
    public final LatLng target;
    public final double zoom, bearing;

    public CameraPosition(LatLng target, double zoom, double bearing) { this.target = target; this.zoom = zoom; this.bearing = bearing; }

    public static final class Builder {
        private LatLng target;
        private double zoom, bearing;

        public Builder(CameraPosition position) { target = position.target; zoom = position.zoom; bearing = position.bearing; }
        public Builder target(LatLng value) { target = value; return this; }
        public Builder zoom(double value) { zoom = value; return this; }
        public Builder bearing(double value) { bearing = value; return this; }
        public CameraPosition build() { return new CameraPosition(target, zoom, bearing); }
    }
}
