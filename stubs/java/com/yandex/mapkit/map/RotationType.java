/*
 * Stand-in for Yandex MapKit (no registry serves it): how an icon turns with the map.
 */
package com.yandex.mapkit.map;

public enum RotationType { ROTATE }
