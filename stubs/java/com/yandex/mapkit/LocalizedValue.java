/*
 * Stand-in for Yandex MapKit (no registry serves it): a number with its text.
 */
package com.yandex.mapkit;

public class LocalizedValue {
    private final double value;

    public LocalizedValue(double value) { this.value = value; }
    public double getValue() { return value; }
}
