/*
 * Stand-in for Yandex MapKit (no registry serves it): the logo's edge.
 */
package com.yandex.mapkit.logo;

public enum VerticalAlignment { BOTTOM }
