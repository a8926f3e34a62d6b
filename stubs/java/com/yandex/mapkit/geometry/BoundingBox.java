/*
 * Stand-in for Yandex MapKit (no registry serves it): a box between two corners.
 */
package com.yandex.mapkit.geometry;

public class BoundingBox {
    private final Point southWest, northEast;

    public BoundingBox(Point southWest, Point northEast) { this.southWest = southWest; this.northEast = northEast; }
    public Point getSouthWest() { return southWest; }
    public Point getNorthEast() { return northEast; }

    public boolean contains(Point point) {
        return point.getLatitude() >= southWest.getLatitude() && point.getLatitude() <= northEast.getLatitude()
                && point.getLongitude() >= southWest.getLongitude() && point.getLongitude() <= northEast.getLongitude();
    }
}
