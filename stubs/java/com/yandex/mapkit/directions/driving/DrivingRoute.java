/*
 * Stand-in for Yandex MapKit (no registry serves it): a route.
 */
package com.yandex.mapkit.directions.driving;

import com.yandex.mapkit.geometry.Polyline;

import java.util.List;

/**
 * Returns the geometry, metadata and sections exactly as passed at construction.
 */
public class DrivingRoute {
    private final Polyline geometry;
    private final DrivingRouteMetadata metadata;
    private final List<DrivingSection> sections;

    DrivingRoute(Polyline geometry, DrivingRouteMetadata metadata, List<DrivingSection> sections) {
        this.geometry = geometry; this.metadata = metadata; this.sections = sections;
    }

    public Polyline getGeometry() { return geometry; }
    public DrivingRouteMetadata getMetadata() { return metadata; }
    public List<DrivingSection> getSections() { return sections; }
}
