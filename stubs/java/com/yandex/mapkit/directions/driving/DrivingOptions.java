/*
 * Stand-in for Yandex MapKit (no registry serves it): the options of a route request.
 */
package com.yandex.mapkit.directions.driving;

public class DrivingOptions {
    public DrivingOptions setRoutesCount(Integer count) { return this; }
    public DrivingOptions setInitialAzimuth(Double azimuth) { return this; }
}
