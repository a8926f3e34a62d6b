/*
 * Stand-in for Yandex MapKit (no registry serves it): one suggestion.
 */
package com.yandex.mapkit.search;

import com.yandex.mapkit.SpannableString;
import com.yandex.mapkit.geometry.Point;

import java.util.List;

public class SuggestItem {
    public enum Type { TOPONYM }

    private final List<String> tags;
    private final SpannableString title, subtitle;
    private final Point center;
    private final String uri, searchText;

    SuggestItem(List<String> tags, String title, String subtitle, Point center, String uri, String searchText) {
        this.tags = tags; this.title = new SpannableString(title); this.subtitle = new SpannableString(subtitle);
        this.center = center; this.uri = uri; this.searchText = searchText;
    }

    /**
     * Every suggestion reports TOPONYM in this stub, unlike MapKit, whose suggestions may also be
     * businesses or transit stops.
     */
    public Type getType() { return Type.TOPONYM; }
    public List<String> getTags() { return tags; }
    public SpannableString getTitle() { return title; }
    public SpannableString getSubtitle() { return subtitle; }
    public Point getCenter() { return center; }
    public String getUri() { return uri; }
    public String getSearchText() { return searchText; }
}
