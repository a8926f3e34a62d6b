/*
 * Stand-in for Yandex MapKit (no registry serves it): a section of a route.
 */
package com.yandex.mapkit.directions.driving;

import com.yandex.mapkit.geometry.Subpolyline;

public class DrivingSection {
    private final DrivingSectionMetadata metadata;
    private final Subpolyline geometry;

    DrivingSection(DrivingSectionMetadata metadata, Subpolyline geometry) { this.metadata = metadata; this.geometry = geometry; }
    public DrivingSectionMetadata getMetadata() { return metadata; }
    public Subpolyline getGeometry() { return geometry; }
}
