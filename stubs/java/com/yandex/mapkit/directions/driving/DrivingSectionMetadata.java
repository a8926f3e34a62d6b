/*
 * Stand-in for Yandex MapKit (no registry serves it): the metadata of a route section.
 */
package com.yandex.mapkit.directions.driving;

public class DrivingSectionMetadata {
    private final Annotation annotation;

    DrivingSectionMetadata(Annotation annotation) { this.annotation = annotation; }
    public Annotation getAnnotation() { return annotation; }
}
