/*
 * Stand-in for Yandex MapKit (no registry serves it): the vehicle of a route.
 */
package com.yandex.mapkit.directions.driving;

public enum VehicleType { DEFAULT }
