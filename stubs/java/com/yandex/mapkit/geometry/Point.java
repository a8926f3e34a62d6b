/*
 * Stand-in for Yandex MapKit (no registry serves it): a latitude and longitude.
 */
package com.yandex.mapkit.geometry;

public class Point {
    private final double latitude, longitude;

    public Point(double latitude, double longitude) { this.latitude = latitude; this.longitude = longitude; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
}
