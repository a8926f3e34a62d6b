/*
 * Stand-in for Yandex MapKit (no registry serves it): the SDK instance.
 */
package com.yandex.mapkit;

public class MapKit {
    public void onStart() { }
    public void onStop() { }
}
