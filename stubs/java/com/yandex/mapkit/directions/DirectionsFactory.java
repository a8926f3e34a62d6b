/*
 * Stand-in for Yandex MapKit (no registry serves it): the directions entry point.
 */
package com.yandex.mapkit.directions;

public final class DirectionsFactory {
    private static final Directions INSTANCE = new Directions();

    public static Directions getInstance() { return INSTANCE; }

    private DirectionsFactory() {}
}
