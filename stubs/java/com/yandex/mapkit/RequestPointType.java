/*
 * Stand-in for Yandex MapKit (no registry serves it): the kind of a route point.
 */
package com.yandex.mapkit;

public enum RequestPointType { WAYPOINT }
