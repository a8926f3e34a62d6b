/*
 * Stand-in for Yandex MapKit (no registry serves it): a circle on the map.
 */
package com.yandex.mapkit.geometry;

public class Circle {
    public Circle(Point center, float radius) { }
}
