/*
 * Stand-in for Yandex MapKit (no registry serves it): the vehicle options of a route request.
 */
package com.yandex.mapkit.directions.driving;

public class VehicleOptions {
    public VehicleOptions setVehicleType(VehicleType type) { return this; }
}
