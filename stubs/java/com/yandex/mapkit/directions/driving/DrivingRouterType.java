/*
 * Stand-in for Yandex MapKit (no registry serves it): where routes are built.
 */
package com.yandex.mapkit.directions.driving;

public enum DrivingRouterType { ONLINE }
