/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): the library instance.
 */
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) instance = new MapLibre();
        return instance;
    }

    private MapLibre() {}
}
