/*
 * Stand-in for Yandex MapKit (no registry serves it): a position along a polyline.
 */
package com.yandex.mapkit.geometry;

public class PolylinePosition {
    private final int segmentIndex;
    private final double segmentPosition;

    public PolylinePosition(int segmentIndex, double segmentPosition) { this.segmentIndex = segmentIndex; this.segmentPosition = segmentPosition; }
    public int getSegmentIndex() { return segmentIndex; }
    public double getSegmentPosition() { return segmentPosition; }
}
