/*
 * Stand-in for Yandex MapKit (no registry serves it): the metadata of a route.
 */
package com.yandex.mapkit.directions.driving;

public class DrivingRouteMetadata {
    private final Weight weight;

    DrivingRouteMetadata(Weight weight) { this.weight = weight; }
    public Weight getWeight() { return weight; }
}
