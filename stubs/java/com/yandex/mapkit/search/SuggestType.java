/*
 * Stand-in for Yandex MapKit (no registry serves it): what a suggestion may be.
 */
package com.yandex.mapkit.search;

public enum SuggestType {
    GEO(1);

    public final int value;

    SuggestType(int value) { this.value = value; }
}
