/*
 * Stand-in for Yandex MapKit (no registry serves it): where the logo stands.
 */
package com.yandex.mapkit.logo;

public class Alignment {
    public Alignment(HorizontalAlignment horizontal, VerticalAlignment vertical) { }
}
