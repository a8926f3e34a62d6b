/*
 * Stand-in for Yandex MapKit (no registry serves it): searches and resolves places from the places file.
 */
package com.yandex.mapkit.search;

import com.yandex.mapkit.GeoObject;
import com.yandex.mapkit.geometry.Geometry;

import java.util.ArrayList;
import java.util.List;

public class SearchManager {
    SearchManager() {}

    /** The places inside the geometry's box whose names match the text. */
    public Session submit(String text, Geometry geometry, SearchOptions options, Session.SearchListener listener) {
        List<GeoObject> objects = new ArrayList<>();
        for (Places.Match match : Places.find(text, geometry.bounds())) {
            if (objects.size() < options.resultPageSize) objects.add(match.object());
        }
        return new Session(new Response(objects), listener);
    }

    /** The place a suggestion's URI names. */
    public Session resolveURI(String uri, SearchOptions options, Session.SearchListener listener) {
        Places.Match match = Places.byUri(uri);
        return new Session(new Response(match == null ? List.of() : List.of(match.object())), listener);
    }

    public SuggestSession createSuggestSession() { return new SuggestSession(); }
}
