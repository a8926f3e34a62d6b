/*
 * Builds a checked route from vertices and turn cues, and precomputes the great-circle distance
 * from the first vertex to each vertex. A position given as a segment index plus a fraction can
 * then be turned into meters along the route. The constructor rejects geometry that is short, has
 * invalid points or is under one meter long. It drops unusable cues and sorts the rest by
 * distance. distanceAt, segmentStart and segmentLength all read the same cumulative array, while
 * distance and bearing are static helpers that need no instance.
 */
package il.dorreren;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Immutable route representation holding the validated geometry, cumulative
 * distances along it, and the turn cues sorted by distance.
 */
final class GuardRoutePlan {
    static final class Vertex {
        final double latitude;
        final double longitude;
        Vertex(double latitude, double longitude) { this.latitude = latitude; this.longitude = longitude; }
    }

    static final class Cue {
        final int id;
        final String action;
        final String road;
        final String description;
        final int exitNumber;
        final double distanceMeters;
        Cue(int id, String action, String road, String description, int exitNumber, double distanceMeters) {
            this.id = id;
            this.action = action == null ? "" : action;
            this.road = road == null ? "" : road;
            this.description = description == null ? "" : description;
            // Negative exit numbers are clamped to 0.
            this.exitNumber = Math.max(0, exitNumber);
            this.distanceMeters = distanceMeters;
        }
    }

    final List<Vertex> vertices;
    final List<Cue> cues;
    final double lengthMeters;
    /**
     * cumulative[i] holds the meters from vertex 0 to vertex i; cumulative[0] stays 0 from array
     * initialisation.
     */
    private final double[] cumulative;

    GuardRoutePlan(List<Vertex> geometry, List<Cue> instructions) {
        if (geometry == null || geometry.size() < 2) throw new IllegalArgumentException("Route geometry missing");
        ArrayList<Vertex> cleaned = new ArrayList<>(geometry);
        cumulative = new double[cleaned.size()];
        for (int i = 0; i < cleaned.size(); i++) {
            Vertex point = cleaned.get(i);
            if (point == null || !valid(point.latitude, point.longitude)) throw new IllegalArgumentException("Invalid route point");
            // Each point is checked before its distance is added, so an invalid point throws
            // before it can reach the sum.
            if (i > 0) cumulative[i] = cumulative[i - 1] + distance(cleaned.get(i - 1), point);
        }
        lengthMeters = cumulative[cumulative.length - 1];
        // A route whose vertices all coincide sums to 0 and is rejected here, like any route under
        // 1 m.
        if (!Double.isFinite(lengthMeters) || lengthMeters < 1.0) throw new IllegalArgumentException("Empty route");
        vertices = Collections.unmodifiableList(cleaned);
        ArrayList<Cue> cleanCues = new ArrayList<>();
        if (instructions != null) for (Cue cue : instructions) {
            // Cues may overshoot the end by up to 1 m: on a 500 m route, a cue at 500.8 is kept
            // and one at 501.5 is skipped.
            if (cue == null || cue.action.isEmpty() || !Double.isFinite(cue.distanceMeters)
                    || cue.distanceMeters < 0.0 || cue.distanceMeters > lengthMeters + 1.0) continue;
            cleanCues.add(cue);
        }
        // List.sort is stable, so cues at equal distances keep their input order.
        cleanCues.sort(Comparator.comparingDouble(cue -> cue.distanceMeters));
        cues = Collections.unmodifiableList(cleanCues);
    }

    double distanceAt(int segmentIndex, double fraction) {
        if (segmentIndex < 0 || segmentIndex >= vertices.size() || !Double.isFinite(fraction)
                || fraction < 0.0 || fraction > 1.0) throw new IllegalArgumentException("Invalid route position");
        // The last vertex has no outgoing segment, so it is only accepted with fraction 0 and maps
        // to the full length.
        if (segmentIndex == vertices.size() - 1) {
            if (fraction != 0.0) throw new IllegalArgumentException("Invalid final route position");
            return lengthMeters;
        }
        // Interpolates linearly within the segment: with cumulative {0, 100, 250}, segment 1 and
        // fraction 0.4 give 100 + 0.4 × 150 = 160.
        return cumulative[segmentIndex] + fraction * (cumulative[segmentIndex + 1] - cumulative[segmentIndex]);
    }

    double segmentStart(int index) { return cumulative[index]; }
    /**
     * Index must be below vertices.size() - 1, since index + 1 is read.
     */
    double segmentLength(int index) { return cumulative[index + 1] - cumulative[index]; }

    static boolean valid(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && Math.abs(latitude) <= 90.0 && Math.abs(longitude) <= 180.0;
    }
    static double distance(Vertex a, Vertex b) { return distance(a.latitude, a.longitude, b.latitude, b.longitude); }
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double sinLat = Math.sin(dLat / 2.0), sinLon = Math.sin(dLon / 2.0);
        double h = sinLat * sinLat + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * sinLon * sinLon;
        // Haversine formula, where 12,742,000 is twice the mean Earth radius of 6,371 km; clamping
        // 1 - h at 0 keeps rounding from producing the square root of a negative number.
        return 12_742_000.0 * Math.atan2(Math.sqrt(h), Math.sqrt(Math.max(0.0, 1.0 - h)));
    }
    static double bearing(Vertex start, Vertex end) {
        double lat1 = Math.toRadians(start.latitude), lat2 = Math.toRadians(end.latitude);
        double dLon = Math.toRadians(end.longitude - start.longitude);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        // atan2 returns -180..180 degrees; adding 360 and taking the remainder maps this into [0,
        // 360), so -90 becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }
}
