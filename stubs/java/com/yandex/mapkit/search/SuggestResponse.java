/*
 * Stand-in for Yandex MapKit (no registry serves it): the suggestions for a text.
 */
package com.yandex.mapkit.search;

import java.util.List;

public class SuggestResponse {
    private final List<SuggestItem> items;

    SuggestResponse(List<SuggestItem> items) { this.items = items; }
    public List<SuggestItem> getItems() { return items; }
}
