/*
 * Stand-in for Yandex MapKit (no registry serves it): why the camera moved.
 */
package com.yandex.mapkit.map;

public enum CameraUpdateReason { GESTURES, APPLICATION }
