/*
 * Stand-in for Yandex MapKit (no registry serves it): what the search took the text for.
 */
package com.yandex.mapkit.search;

import com.yandex.mapkit.GeoObject;

public class SearchMetadata {
    private final GeoObject toponym;

    SearchMetadata(GeoObject toponym) { this.toponym = toponym; }
    public GeoObject getToponym() { return toponym; }
}
