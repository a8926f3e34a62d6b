/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): a GeoJSON source; it keeps its last data.
 */
package org.maplibre.android.style.sources;

import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Geometry;

public final class GeoJsonSource extends Source {
    private String json;

    public GeoJsonSource(String id, FeatureCollection features) { super(id); setGeoJson(features); }

    public void setGeoJson(FeatureCollection features) { json = features.toJson(); }
    public void setGeoJson(Geometry geometry) { json = geometry.toJson(); }
    public String getGeoJson() { return json; }
}
