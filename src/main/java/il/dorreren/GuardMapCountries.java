/*
 * Loads a gzip-compressed binary country index once and answers which country a coordinate falls
 * in. load reads each country's id, three names, its lookup polygons and a separate coverage set,
 * then caches the list for all later calls. find first looks for a country whose polygons contain
 * the point. Failing that, it takes the nearest border within about 2 km on the ground, measured
 * in Web Mercator metres, and always skips id ATA. geometry turns the coverage polygons into a
 * MapLibre MultiPolygon for drawing.
 */
package il.dorreren;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.maplibre.geojson.MultiPolygon;
import org.maplibre.geojson.Point;

final class GuardMapCountries {
    static final int MIN_ZOOM = 0, MAX_ZOOM = 14;
    static final long RESERVE_BYTES = 200L * 1024L * 1024L;
    /**
     * Written only inside the synchronized load; volatile so other threads see the finished list.
     */
    private static volatile List<Country> cached;

    static final class Country {
        final String id, en, ru, he;
        final Polygon[] polygons, coverage;
        Country(String id, String en, String ru, String he,
                Polygon[] polygons, Polygon[] coverage) {
            this.id = id; this.en = en; this.ru = ru; this.he = he;
            this.polygons = polygons; this.coverage = coverage;
        }
        /**
         * ru selects ru, he or iw selects he, and anything else, including null, selects en.
         */
        String name(String lang) {
            return "ru".equals(lang) ? ru : "he".equals(lang) || "iw".equals(lang) ? he : en;
        }
        boolean contains(double latitude, double longitude) {
            for (Polygon polygon : polygons) if (polygon.contains(latitude, longitude)) return true;
            return false;
        }

        /**
         * Returns the smallest Web Mercator distance from the point to any ring segment, capped at
         * maximum. Polygons whose bounding box, widened by maximum, excludes the point are
         * skipped. t is clamped to [0, 1], so the nearest point is a segment endpoint when the
         * perpendicular foot falls outside the segment.
         */
        double edgeDistance(double latitude, double longitude, double maximum) {
            double x = mercatorX(longitude);
            double y = mercatorY(latitude);
            double minimum = maximum;
            for (Polygon polygon : polygons) {
                if (x < mercatorX(polygon.west) - maximum || x > mercatorX(polygon.east) + maximum
                        || y < mercatorY(polygon.south) - maximum
                        || y > mercatorY(polygon.north) + maximum) continue;
                for (double[] ring : polygon.rings) for (int i = 2; i < ring.length; i += 2) {
                    double ax = mercatorX(ring[i - 2]), ay = mercatorY(ring[i - 1]);
                    double dx = mercatorX(ring[i]) - ax, dy = mercatorY(ring[i + 1]) - ay;
                    double length = dx * dx + dy * dy;
                    double t = length == 0.0 ? 0.0
                            : Math.max(0.0, Math.min(1.0,
                            ((x - ax) * dx + (y - ay) * dy) / length));
                    minimum = Math.min(minimum, Math.hypot(
                            x - ax - t * dx, y - ay - t * dy));
                }
            }
            return minimum;
        }

        /**
         * Uses the coverage polygons, not the lookup ones, and clamps latitudes to the Web
         * Mercator limit so every vertex can be projected.
         */
        MultiPolygon geometry() {
            List<List<List<Point>>> result = new ArrayList<>();
            for (Polygon polygon : coverage) {
                List<List<Point>> rings = new ArrayList<>();
                for (double[] ring : polygon.rings) {
                    List<Point> points = new ArrayList<>(ring.length / 2);
                    for (int i = 0; i < ring.length; i += 2)
                        points.add(Point.fromLngLat(ring[i], Math.max(-GuardAutoMapPolicy.LAT_LIMIT,
                                Math.min(GuardAutoMapPolicy.LAT_LIMIT, ring[i + 1]))));
                    rings.add(points);
                }
                result.add(rings);
            }
            return MultiPolygon.fromLngLats(result);
        }
    }

    static final class Polygon {
        final double[][] rings;
        final double west, east, south, north;
        Polygon(double[][] rings) {
            this.rings = rings;
            double minX = 180, maxX = -180, minY = 90, maxY = -90;
            for (int i = 0; i < rings[0].length; i += 2) {
                minX = Math.min(minX, rings[0][i]); maxX = Math.max(maxX, rings[0][i]);
                minY = Math.min(minY, rings[0][i + 1]); maxY = Math.max(maxY, rings[0][i + 1]);
            }
            west = minX; east = maxX; south = minY; north = maxY;
        }
        /**
         * A point counts only if it is inside the outer ring and not inside any hole. Because
         * inRing treats edge points as inside, a point on a hole's edge is excluded.
         */
        boolean contains(double lat, double lng) {
            if (lng < west || lng > east || lat < south || lat > north
                    || !inRing(rings[0], lat, lng)) return false;
            for (int i = 1; i < rings.length; i++) if (inRing(rings[i], lat, lng)) return false;
            return true;
        }
    }

    /**
     * try-with-resources closes the stream even when the cache is already filled. A read failure
     * leaves cached null, so a later call can try again.
     */
    static synchronized List<Country> load(InputStream raw) throws IOException {
        try (InputStream input = raw) {
            if (cached != null) return cached;
            DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)));
            if (in.readInt() != 0x53474333) throw new IOException("Country index version");
            int count = count(in, 1000);
            List<Country> result = new ArrayList<>(count);
            for (int i = 0; i < count; i++)
                result.add(new Country(text(in), text(in), text(in), text(in),
                        readPolygons(in), readPolygons(in)));
            cached = Collections.unmodifiableList(result);
            return cached;
        }
    }

    /**
     * Each polygon has a ring count, then per ring a point count of at least 4 and int pairs of
     * longitude and latitude in millionths of a degree. Every pair is a delta from the previous
     * point, so 34780000, 32080000 then 1000, -500 decode to (34.78, 32.08) and (34.781, 32.0795).
     */
    private static Polygon[] readPolygons(DataInputStream in) throws IOException {
        Polygon[] result = new Polygon[count(in, 20000)];
        for (int p = 0; p < result.length; p++) {
            double[][] rings = new double[count(in, 10000)][];
            if (rings.length == 0) throw new IOException("Missing outer ring");
            for (int r = 0; r < rings.length; r++) {
                int pointCount = count(in, 1_000_000);
                if (pointCount < 4) throw new IOException("Invalid ring");
                double[] ring = new double[pointCount * 2];
                int lng = 0, lat = 0;
                for (int i = 0; i < ring.length; i += 2) {
                    lng += in.readInt();
                    lat += in.readInt();
                    ring[i] = lng / 1_000_000.0;
                    ring[i + 1] = lat / 1_000_000.0;
                }
                rings[r] = ring;
            }
            result[p] = new Polygon(rings);
        }
        return result;
    }

    static Country find(List<Country> countries, double latitude, double longitude) {
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 85.0511 || Math.abs(longitude) > 180) return null;
        for (Country candidate : countries)
            if (!candidate.id.equals("ATA") && candidate.contains(latitude, longitude))
                return candidate;
        // Mercator stretches distances by 1 / cos(latitude), so at latitude 60 this radius is 4000
        // projected metres. Each closer country shrinks the radius, so the nearest one wins.
        double radius = 2_000.0 / Math.cos(Math.toRadians(latitude));
        Country nearest = null;
        for (Country candidate : countries) {
            if (candidate.id.equals("ATA")) continue;
            double distance = candidate.edgeDistance(latitude, longitude, radius);
            if (distance < radius) { radius = distance; nearest = candidate; }
        }
        return nearest;
    }

    private static double mercatorX(double longitude) {
        return Math.toRadians(longitude) * 6_378_137.0;
    }

    private static double mercatorY(double latitude) {
        double clamped = Math.max(-GuardAutoMapPolicy.LAT_LIMIT,
                Math.min(GuardAutoMapPolicy.LAT_LIMIT, latitude));
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(clamped) / 2))
                * 6_378_137.0;
    }

    /**
     * Even-odd ray casting with longitude as x and latitude as y, where j trails i so each step
     * tests edge (j, i). A point within 1e-12 of an edge's line and inside that edge's bounding
     * box returns true.
     */
    private static boolean inRing(double[] ring, double latitude, double longitude) {
        boolean inside = false;
        for (int i = 0, j = ring.length - 2; i < ring.length; j = i, i += 2) {
            double xi = ring[i], yi = ring[i + 1], xj = ring[j], yj = ring[j + 1];
            double cross = (latitude - yi) * (xj - xi) - (longitude - xi) * (yj - yi);
            if (Math.abs(cross) < 1e-12 && longitude >= Math.min(xi, xj)
                    && longitude <= Math.max(xi, xj) && latitude >= Math.min(yi, yj)
                    && latitude <= Math.max(yi, yj)) return true;
            if ((yi > latitude) != (yj > latitude)
                    && longitude < (xj - xi) * (latitude - yi) / (yj - yi) + xi)
                inside = !inside;
        }
        return inside;
    }

    /**
     * Every length is bounded before use, so a corrupt file cannot force a huge allocation.
     */
    private static int count(DataInputStream in, int max) throws IOException {
        int result = in.readInt();
        if (result < 0 || result > max) throw new IOException("Country index length");
        return result;
    }

    private static String text(DataInputStream in) throws IOException {
        byte[] bytes = new byte[count(in, 4096)];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private GuardMapCountries() {}
}
