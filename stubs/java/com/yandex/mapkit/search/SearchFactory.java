/*
 * Stand-in for Yandex MapKit (no registry serves it): the search entry point.
 */
package com.yandex.mapkit.search;

public final class SearchFactory {
    private static final Search INSTANCE = new Search();

    public static Search getInstance() { return INSTANCE; }

    private SearchFactory() {}
}
