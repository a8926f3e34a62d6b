/*
 * Stand-in for Yandex MapKit (no registry serves it): a point of a route request.
 */
package com.yandex.mapkit;

import com.yandex.mapkit.geometry.Point;

public class RequestPoint {
    private final Point point;

    public RequestPoint(Point point, RequestPointType type, String pointContext,
            String drivingArrivalPointId, String indoorLevelId) {
        this.point = point;
    }

    public Point getPoint() { return point; }
}
