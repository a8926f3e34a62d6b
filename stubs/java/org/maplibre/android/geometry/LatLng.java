/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): a latitude and longitude.
 */
package org.maplibre.android.geometry;

public final class LatLng {
    private final double latitude, longitude;

    public LatLng(double latitude, double longitude) { this.latitude = latitude; this.longitude = longitude; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }

    /** Great-circle metres. */
    public double distanceTo(LatLng other) {
        double dLat = Math.toRadians(other.latitude - latitude), dLon = Math.toRadians(other.longitude - longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(other.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6_378_137.0 * 2 * Math.asin(Math.sqrt(Math.min(1, h)));
    }
}
