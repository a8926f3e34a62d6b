/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): a box between latitudes and longitudes.
 */
package org.maplibre.android.geometry;

public final class LatLngBounds {
    private final double latNorth, lonEast, latSouth, lonWest;

    private LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth; this.lonEast = lonEast; this.latSouth = latSouth; this.lonWest = lonWest;
    }

    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    public double getLatNorth() { return latNorth; }
    public double getLonEast() { return lonEast; }
    public double getLatSouth() { return latSouth; }
    public double getLonWest() { return lonWest; }
    public LatLng getCenter() { return new LatLng((latNorth + latSouth) / 2, (lonEast + lonWest) / 2); }
}
