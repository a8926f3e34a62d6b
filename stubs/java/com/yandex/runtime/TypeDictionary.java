/*
 * Stand-in for Yandex MapKit (no registry serves it): the metadata of a map object, one item per type.
 */
package com.yandex.runtime;

import java.util.ArrayList;
import java.util.List;

public class TypeDictionary<T> {
    private final List<T> items = new ArrayList<>();

    public TypeDictionary(List<? extends T> items) { this.items.addAll(items); }

    public <U extends T> U getItem(Class<U> type) {
        for (T item : items) if (type.isInstance(item)) return type.cast(item);
        return null;
    }
}
