/*
 * Stand-in for Yandex MapKit (no registry serves it): the places of a search response.
 */
package com.yandex.mapkit;

import java.util.ArrayList;
import java.util.List;

public class GeoObjectCollection {
    public static class Item {
        private final GeoObject obj;

        public Item(GeoObject obj) { this.obj = obj; }
        public GeoObject getObj() { return obj; }
    }

    private final List<Item> children = new ArrayList<>();

    public GeoObjectCollection(List<GeoObject> objects) {
        for (GeoObject object : objects) children.add(new Item(object));
    }

    public List<Item> getChildren() { return children; }
}
