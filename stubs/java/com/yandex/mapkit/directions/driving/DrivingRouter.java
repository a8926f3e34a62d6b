/*
 * Stand-in for Yandex MapKit (no registry serves it): the plain router: the line through the request points at one fixed speed.
 */
package com.yandex.mapkit.directions.driving;

import com.yandex.mapkit.LocalizedValue;
import com.yandex.mapkit.RequestPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.geometry.PolylinePosition;
import com.yandex.mapkit.geometry.Subpolyline;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouter {
    /** The one speed of every route: 50 km/h. */
    static final double SPEED_MPS = 50 / 3.6;

    public DrivingRouter() {}

    /**
     * One route: a section per leg, whose annotation is STRAIGHT at the start and the turn at
     * each inner point, and a FINISH section at the end. Length is great-circle metres.
     */
    public DrivingSession requestRoutes(List<RequestPoint> points, DrivingOptions drivingOptions,
            VehicleOptions vehicleOptions, DrivingSession.DrivingRouteListener listener) {
        List<Point> line = new ArrayList<>();
        for (RequestPoint point : points) line.add(point.getPoint());
        List<DrivingSection> sections = new ArrayList<>();
        double metres = 0;
        for (int i = 0; i < line.size(); i++) {
            boolean last = i == line.size() - 1;
            Action action = i == 0 ? Action.STRAIGHT : last ? Action.FINISH
                    : turn(bearing(line.get(i - 1), line.get(i)), bearing(line.get(i), line.get(i + 1)));
            sections.add(new DrivingSection(new DrivingSectionMetadata(new Annotation(action, action.name())),
                    new Subpolyline(new PolylinePosition(i, 0))));
            if (!last) metres += metres(line.get(i), line.get(i + 1));
        }
        Weight weight = new Weight(new LocalizedValue(metres), new LocalizedValue(metres / SPEED_MPS));
        List<DrivingRoute> routes = new ArrayList<>();
        routes.add(new DrivingRoute(new Polyline(line), new DrivingRouteMetadata(weight), sections));
        return new DrivingSession(routes, listener);
    }

    private static Action turn(double in, double out) {
        double change = ((out - in) % 360 + 540) % 360 - 180;
        if (Math.abs(change) < 20) return Action.STRAIGHT;
        if (Math.abs(change) < 60) return change < 0 ? Action.SLIGHT_LEFT : Action.SLIGHT_RIGHT;
        if (Math.abs(change) < 135) return change < 0 ? Action.LEFT : Action.RIGHT;
        return change < 0 ? Action.HARD_LEFT : Action.HARD_RIGHT;
    }

    private static double bearing(Point from, Point to) {
        double lat1 = Math.toRadians(from.getLatitude()), lat2 = Math.toRadians(to.getLatitude());
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        return Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
    }

    private static double metres(Point a, Point b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.getLatitude()))
                * Math.cos(Math.toRadians(b.getLatitude())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6_371_008.8 * 2 * Math.asin(Math.sqrt(Math.min(1, h)));
    }
}
