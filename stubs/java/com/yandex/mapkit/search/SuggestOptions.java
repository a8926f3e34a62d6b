/*
 * Stand-in for Yandex MapKit (no registry serves it): the options of a suggestion request.
 */
package com.yandex.mapkit.search;

import com.yandex.mapkit.geometry.Point;

public class SuggestOptions {
    boolean strictBounds;

    public SuggestOptions setSuggestTypes(int types) { return this; }
    public SuggestOptions setSuggestWords(boolean words) { return this; }
    public SuggestOptions setStrictBounds(boolean strict) { strictBounds = strict; return this; }
    public SuggestOptions setUserPosition(Point position) { return this; }
}
