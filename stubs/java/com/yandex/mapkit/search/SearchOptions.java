/*
 * Stand-in for Yandex MapKit (no registry serves it): the options of a search.
 */
package com.yandex.mapkit.search;

import com.yandex.mapkit.geometry.Point;

public class SearchOptions {
    int resultPageSize = 10;

    public SearchOptions setSearchTypes(int types) { return this; }
    public SearchOptions setResultPageSize(Integer size) { resultPageSize = size; return this; }
    public SearchOptions setDisableSpellingCorrection(boolean disable) { return this; }
    public SearchOptions setGeometry(boolean geometry) { return this; }
    public SearchOptions setUserPosition(Point position) { return this; }
}
