/*
 * Stand-in for Yandex MapKit (no registry serves it): the search data: the places file stubs/resources/yandex-places.txt, matched word by word.
 */
package com.yandex.mapkit.search;

import com.yandex.mapkit.BaseMetadata;
import com.yandex.mapkit.GeoObject;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.TypeDictionary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Answers this stub's searches from a places resource file, matching the words of the text by
 * prefix on the device, unlike MapKit, whose online search is answered by its servers.
 */
final class Places {
    private static final String[] COUNTRY = {"Israel", "ישראל"};
    private static final String URI = "stub://place/";
    private static List<Place> places;

    /** A city, a street of a city or a house of a street, named in English and Hebrew. */
    private static final class Place {
        final int id;
        final String kind;
        final Place city, street;
        final String[] names;
        final Point point;

        Place(int id, String kind, Place city, Place street, String[] names, Point point) {
            this.id = id; this.kind = kind; this.city = city; this.street = street; this.names = names; this.point = point;
        }

        String name(int language) { return names[Math.min(language, names.length - 1)]; }
    }

    /** A place in the language whose names the text matched. */
    static final class Match {
        private final Place place;
        private final int language;

        Match(Place place, int language) { this.place = place; this.language = language; }

        private String city() { return place.kind.equals("city") ? place.name(language) : (place.city != null ? place.city : place.street.city).name(language); }
        private String street() { return place.kind.equals("street") ? place.name(language) : place.street.name(language); }

        private String title() { return place.kind.equals("house") ? street() + " " + place.name(language) : place.name(language); }

        private String subtitle() {
            return place.kind.equals("city") ? COUNTRY[language] : city() + ", " + COUNTRY[language];
        }

        GeoObject object() {
            List<Address.Component> components = new ArrayList<>();
            components.add(new Address.Component(COUNTRY[language], Address.Component.Kind.COUNTRY));
            components.add(new Address.Component(city(), Address.Component.Kind.LOCALITY));
            if (!place.kind.equals("city")) components.add(new Address.Component(street(), Address.Component.Kind.STREET));
            if (place.kind.equals("house")) components.add(new Address.Component(place.name(language), Address.Component.Kind.HOUSE));
            // The country code is fixed at IL in this stub, whereas MapKit reports the country of
            // the place it found.
            Address address = new Address(components, "IL", title() + ", " + subtitle());
            double half = place.kind.equals("city") ? 0.05 : 0.005;
            BoundingBox box = new BoundingBox(new Point(place.point.getLatitude() - half, place.point.getLongitude() - half),
                    new Point(place.point.getLatitude() + half, place.point.getLongitude() + half));
            ToponymObjectMetadata metadata = new ToponymObjectMetadata(address,
                    place.kind.equals("house") ? Precision.EXACT : null);
            return new GeoObject(title(), subtitle(), List.of(Geometry.fromPoint(place.point)), box,
                    new TypeDictionary<BaseMetadata>(List.of(metadata)));
        }

        SuggestItem suggestion() {
            String tag = place.kind.equals("city") ? "locality" : place.kind;
            return new SuggestItem(List.of(tag), title(), subtitle(), place.point,
                    URI + place.id + "/" + language, title() + ", " + subtitle());
        }
    }

    static synchronized List<Place> all() {
        if (places != null) return places;
        List<Place> loaded = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Places.class.getResourceAsStream("/yandex-places.txt"), StandardCharsets.UTF_8))) {
            Place city = null, street = null;
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] part = line.split("\\|");
                Point point = new Point(Double.parseDouble(part[1]), Double.parseDouble(part[2]));
                String[] names = Arrays.copyOfRange(part, 3, part.length);
                Place place = new Place(loaded.size(), part[0], part[0].equals("street") ? city : null,
                        part[0].equals("house") ? street : null, names, point);
                if (part[0].equals("city")) city = place;
                if (part[0].equals("street")) street = place;
                loaded.add(place);
            }
        } catch (IOException | RuntimeException error) {
            throw new IllegalStateException("The places file cannot be read", error);
        }
        places = Collections.unmodifiableList(loaded);
        return places;
    }

    static Match byUri(String uri) {
        if (uri == null || !uri.startsWith(URI)) return null;
        String[] part = uri.substring(URI.length()).split("/");
        int id = Integer.parseInt(part[0]);
        return id >= 0 && id < all().size() ? new Match(all().get(id), Integer.parseInt(part[1])) : null;
    }

    /**
     * Every word of the text must begin a word of the place's names (country, city, street, house), and
     * one word must name the place itself (a house its number exactly). Cities come first, then
     * streets, then houses.
     */
    static List<Match> find(String text, BoundingBox window) {
        List<String> query = words(text);
        List<Match> found = new ArrayList<>();
        if (query.isEmpty()) return found;
        for (String kind : new String[]{"city", "street", "house"}) {
            for (Place place : all()) {
                if (!place.kind.equals(kind) || (window != null && !window.contains(place.point))) continue;
                for (int language = 0; language < 2; language++) {
                    if (matches(place, language, query)) { found.add(new Match(place, language)); break; }
                }
            }
        }
        return found;
    }

    private static boolean matches(Place place, int language, List<String> query) {
        Match match = new Match(place, language);
        List<String> own = words(place.name(language));
        List<String> all = new ArrayList<>(words(COUNTRY[language]));
        all.addAll(words(match.city()));
        if (!place.kind.equals("city")) all.addAll(words(match.street()));
        all.addAll(own);
        boolean named = false;
        for (String word : query) {
            boolean known = false;
            for (String candidate : all) known |= candidate.startsWith(word);
            if (!known) return false;
            for (String candidate : own) named |= place.kind.equals("house") ? candidate.equals(word) : candidate.startsWith(word);
        }
        return named;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : (text == null ? "" : text).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) words.add(word);
        }
        return words;
    }

    private Places() {}
}
