/*
 * Stand-in for Yandex MapKit (no registry serves it): a part of a polyline.
 */
package com.yandex.mapkit.geometry;

public class Subpolyline {
    private final PolylinePosition begin;

    public Subpolyline(PolylinePosition begin) { this.begin = begin; }
    public PolylinePosition getBegin() { return begin; }
}
