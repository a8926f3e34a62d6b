/*
 * Stand-in for Yandex MapKit (no registry serves it): the answer to a search.
 */
package com.yandex.mapkit.search;

import com.yandex.mapkit.GeoObject;
import com.yandex.mapkit.GeoObjectCollection;

import java.util.List;

public class Response {
    private final SearchMetadata metadata;
    private final GeoObjectCollection collection;

    Response(List<GeoObject> objects) {
        metadata = new SearchMetadata(objects.isEmpty() ? null : objects.get(0));
        collection = new GeoObjectCollection(objects);
    }

    public SearchMetadata getMetadata() { return metadata; }
    public GeoObjectCollection getCollection() { return collection; }
}
