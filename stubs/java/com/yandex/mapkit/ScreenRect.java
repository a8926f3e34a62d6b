/*
 * Stand-in for Yandex MapKit (no registry serves it): a rectangle on the map view in pixels.
 */
package com.yandex.mapkit;

public class ScreenRect {
    public ScreenRect(ScreenPoint topLeft, ScreenPoint bottomRight) { }
}
