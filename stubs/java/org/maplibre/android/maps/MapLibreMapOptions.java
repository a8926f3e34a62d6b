/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): the options of a map view.
 */
package org.maplibre.android.maps;

import android.content.Context;

public class MapLibreMapOptions {
    public static MapLibreMapOptions createFromAttributes(Context context) { return new MapLibreMapOptions(); }
    public MapLibreMapOptions textureMode(boolean textureMode) { return this; }
}
