/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): an offline region by geometry and zoom range; its bounds are the geometry's box.
 */
package org.maplibre.android.offline;

import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.geojson.Geometry;
import org.maplibre.geojson.MultiPolygon;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

import java.util.ArrayList;
import java.util.List;

public class OfflineGeometryRegionDefinition implements OfflineRegionDefinition {
    private final LatLngBounds bounds;
    private final double minZoom, maxZoom;

    public OfflineGeometryRegionDefinition(String styleUrl, Geometry geometry, double minZoom,
            double maxZoom, float pixelRatio, boolean includeIdeographs) {
        List<Point> points = new ArrayList<>();
        if (geometry instanceof Point) points.add((Point) geometry);
        if (geometry instanceof Polygon) for (List<Point> ring : ((Polygon) geometry).coordinates()) points.addAll(ring);
        if (geometry instanceof MultiPolygon) for (List<List<Point>> polygon : ((MultiPolygon) geometry).coordinates())
            for (List<Point> ring : polygon) points.addAll(ring);
        double north = -90, east = -180, south = 90, west = 180;
        for (Point point : points) {
            north = Math.max(north, point.latitude()); south = Math.min(south, point.latitude());
            east = Math.max(east, point.longitude()); west = Math.min(west, point.longitude());
        }
        this.bounds = LatLngBounds.from(north, east, south, west);
        this.minZoom = minZoom; this.maxZoom = maxZoom;
    }

    @Override public LatLngBounds getBounds() { return bounds; }
    @Override public double getMinZoom() { return minZoom; }
    @Override public double getMaxZoom() { return maxZoom; }
}
