/*
 * Stand-in for Yandex MapKit (no registry serves it): how an icon is drawn.
 */
package com.yandex.mapkit.map;

public class IconStyle {
    public IconStyle setRotationType(RotationType rotationType) { return this; }
}
