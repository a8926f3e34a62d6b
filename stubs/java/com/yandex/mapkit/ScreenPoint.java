/*
 * Stand-in for Yandex MapKit (no registry serves it): a point on the map view in pixels.
 */
package com.yandex.mapkit;

public class ScreenPoint {
    public ScreenPoint(float x, float y) { }
}
