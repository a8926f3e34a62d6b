/*
 * Stand-in for Yandex MapKit (no registry serves it): the map logo.
 */
package com.yandex.mapkit.logo;

public class Logo {
    public void setAlignment(Alignment alignment) { }
}
