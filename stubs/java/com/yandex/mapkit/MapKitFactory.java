/*
 * Stand-in for Yandex MapKit (no registry serves it): the SDK entry point; it needs the key set first.
 */
package com.yandex.mapkit;

import android.content.Context;

public final class MapKitFactory {
    private static final MapKit INSTANCE = new MapKit();
    private static String apiKey = "";

    public static void setApiKey(String key) { apiKey = key; }
    public static void setLocale(String value) { }

    public static void initialize(Context context) {
        if (apiKey.isEmpty()) throw new IllegalStateException("MapKitFactory.setApiKey was not called");
    }

    public static MapKit getInstance() { return INSTANCE; }

    private MapKitFactory() {}
}
