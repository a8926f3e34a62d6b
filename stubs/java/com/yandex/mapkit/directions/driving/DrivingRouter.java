/*
 * Stand-in for Yandex MapKit (no registry serves it): the plain router: each leg goes along the meridian of its start to the latitude of its end, then along that parallel, at one fixed speed.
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
    /** A corner closer than this to either end of its leg is left out. */
    private static final double CORNER_METRES = 5;

    public DrivingRouter() {}

    /**
     * One route: a section per straight, whose annotation is STRAIGHT at the start, LEFT or RIGHT
     * at each corner and inner point, and a FINISH section at the end. Length is the great-circle
     * metres of the legs.
     */
    public DrivingSession requestRoutes(List<RequestPoint> points, DrivingOptions drivingOptions,
            VehicleOptions vehicleOptions, DrivingSession.DrivingRouteListener listener) {
        List<Point> line = new ArrayList<>();
        double metres = 0;
        for (int i = 0; i < points.size(); i++) {
            Point start = points.get(i).getPoint();
            line.add(start);
            if (i == points.size() - 1) break;
            Point end = points.get(i + 1).getPoint();
            Point corner = new Point(end.getLatitude(), start.getLongitude());
            if (metres(start, corner) >= CORNER_METRES && metres(corner, end) >= CORNER_METRES) line.add(corner);
            metres += metres(start, end);
        }
        List<DrivingSection> sections = new ArrayList<>();
        for (int i = 0; i < line.size(); i++) {
            Action action = i == 0 ? Action.STRAIGHT : i == line.size() - 1 ? Action.FINISH
                    : turn(bearing(line.get(i - 1), line.get(i)), bearing(line.get(i), line.get(i + 1)));
            sections.add(new DrivingSection(new DrivingSectionMetadata(new Annotation(action)),
                    new Subpolyline(new PolylinePosition(i, 0))));
        }
        Weight weight = new Weight(new LocalizedValue(metres), new LocalizedValue(metres / SPEED_MPS));
        List<DrivingRoute> routes = new ArrayList<>();
        routes.add(new DrivingRoute(new Polyline(line), new DrivingRouteMetadata(weight), sections));
        return new DrivingSession(routes, listener);
    }

    private static Action turn(double in, double out) {
        return ((out - in) % 360 + 540) % 360 - 180 < 0 ? Action.LEFT : Action.RIGHT;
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
