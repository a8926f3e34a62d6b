/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): an offline region by geometry and zoom range; its bounds are the geometry's box, its tiles those of each polygon's box.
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
    /** The box of each polygon, or of the point. */
    final List<LatLngBounds> boxes = new ArrayList<>();
    private final LatLngBounds bounds;
    private final double minZoom, maxZoom;

    public OfflineGeometryRegionDefinition(String styleUrl, Geometry geometry, double minZoom,
            double maxZoom, float pixelRatio, boolean includeIdeographs) {
        List<List<Point>> parts = new ArrayList<>();
        if (geometry instanceof Point) parts.add(List.of((Point) geometry));
        // A polygon's outer ring holds all of it.
        if (geometry instanceof Polygon) parts.add(((Polygon) geometry).coordinates().get(0));
        if (geometry instanceof MultiPolygon) for (List<List<Point>> polygon : ((MultiPolygon) geometry).coordinates())
            parts.add(polygon.get(0));
        double north = -90, east = -180, south = 90, west = 180;
        for (List<Point> part : parts) {
            double partNorth = -90, partEast = -180, partSouth = 90, partWest = 180;
            for (Point point : part) {
                partNorth = Math.max(partNorth, point.latitude()); partSouth = Math.min(partSouth, point.latitude());
                partEast = Math.max(partEast, point.longitude()); partWest = Math.min(partWest, point.longitude());
            }
            boxes.add(LatLngBounds.from(partNorth, partEast, partSouth, partWest));
            north = Math.max(north, partNorth); south = Math.min(south, partSouth);
            east = Math.max(east, partEast); west = Math.min(west, partWest);
        }
        this.bounds = LatLngBounds.from(north, east, south, west);
        this.minZoom = minZoom; this.maxZoom = maxZoom;
    }

    @Override public LatLngBounds getBounds() { return bounds; }
    @Override public double getMinZoom() { return minZoom; }
    @Override public double getMaxZoom() { return maxZoom; }
}
