/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): a GeoJSON source; nothing is drawn from it.
 */
package org.maplibre.android.style.sources;

import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Geometry;

public final class GeoJsonSource extends Source {
    public GeoJsonSource(String id, FeatureCollection features) { super(id); }

    public void setGeoJson(FeatureCollection features) { }
    public void setGeoJson(Geometry geometry) { }
}
