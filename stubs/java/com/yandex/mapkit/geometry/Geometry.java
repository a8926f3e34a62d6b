/*
 * Stand-in for Yandex MapKit (no registry serves it): a point, a line or a box.
 */
package com.yandex.mapkit.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one of a point, polyline or box, while MapKit's Geometry can also be built from circles
 * and polygons, which this stub lacks.
 */
public class Geometry {
    private final Point point;
    private final Polyline polyline;
    private final BoundingBox boundingBox;

    private Geometry(Point point, Polyline polyline, BoundingBox boundingBox) {
        this.point = point; this.polyline = polyline; this.boundingBox = boundingBox;
    }

    public static Geometry fromPoint(Point point) { return new Geometry(point, null, null); }
    public static Geometry fromPolyline(Polyline polyline) { return new Geometry(null, polyline, null); }
    public static Geometry fromBoundingBox(BoundingBox box) { return new Geometry(null, null, box); }

    public Point getPoint() { return point; }

    /** The smallest box around this geometry. */
    public BoundingBox bounds() {
        if (boundingBox != null) return boundingBox;
        List<Point> points = point != null ? List.of(point) : new ArrayList<>(polyline.getPoints());
        double south = 90, west = 180, north = -90, east = -180;
        for (Point p : points) {
            south = Math.min(south, p.getLatitude()); north = Math.max(north, p.getLatitude());
            west = Math.min(west, p.getLongitude()); east = Math.max(east, p.getLongitude());
        }
        return new BoundingBox(new Point(south, west), new Point(north, east));
    }
}
