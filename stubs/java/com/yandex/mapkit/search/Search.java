/*
 * Stand-in for Yandex MapKit (no registry serves it): makes search managers.
 */
package com.yandex.mapkit.search;

public class Search {
    public SearchManager createSearchManager(SearchManagerType type) { return new SearchManager(); }
}
