/*
 * Stand-in for Yandex MapKit (no registry serves it): what a search looks for.
 */
package com.yandex.mapkit.search;

public enum SearchType {
    GEO(1), BIZ(2);

    public final int value;

    SearchType(int value) { this.value = value; }
}
