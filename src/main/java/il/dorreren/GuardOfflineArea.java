/*
 * Decides whether a latitude/longitude box may be saved as an offline map area. The box is bounded
 * by its size in kilometres and by the number of Web Mercator tiles it covers at zooms 0 through
 * 16.
 */
package il.dorreren;

final class GuardOfflineArea {
    static final int MIN_ZOOM = 0;
    static final int MAX_ZOOM = 16;
    static final long MAX_BYTES = 500L * 1024 * 1024;
    static final long RESERVE_BYTES = 100L * 1024 * 1024;

    private GuardOfflineArea() {
    }

    static boolean allowed(double n, double e, double s, double w) {
        // Boxes must lie within the Mercator latitude limit and cannot cross the antimeridian,
        // since e must exceed w.
        if (!Double.isFinite(n) || !Double.isFinite(e) || !Double.isFinite(s) || !Double.isFinite(w)
                || n > 85.0511 || s < -85.0511 || n <= s || e <= w || e > 180 || w < -180
                || heightKm(n, s) > 60 || widthKm(n, e, s, w) > 60) return false;
        return tileCount(n, e, s, w) <= 6000;
    }

    static double heightKm(double n, double s) {
        // Uses 111.32 km per degree of latitude, so 0.5 degrees is about 55.7 km.
        return (n - s) * 111.32;
    }

    static double widthKm(double n, double e, double s, double w) {
        // At a mid-latitude of 60 degrees the cosine halves this, so 1 degree of longitude is
        // about 55.7 km.
        return (e - w) * 111.32 * Math.cos(Math.toRadians((n + s) / 2));
    }

    static long tileCount(double n, double e, double s, double w) {
        long total = 0;
        for (int z = MIN_ZOOM; z <= MAX_ZOOM; z++) {
            int scale = 1 << z;
            long x1 = (long) Math.floor(((w + 180) / 360) * scale);
            // e = 180 would map to column scale, so it is clamped to the last column.
            long x2 = Math.min(scale - 1L, (long) Math.floor(((e + 180) / 360) * scale));
            long y1 = tileY(n, scale);
            long y2 = tileY(s, scale);
            // The northern edge gives the smaller row. Example: at zoom 1 a box from -10 to 10
            // degrees on both axes covers columns 0–1 and rows 0–1, adding 4 tiles.
            total += (x2 - x1 + 1) * (y2 - y1 + 1);
        }
        return total;
    }

    // Web Mercator tile row for the latitude, clamped to the grid.
    private static long tileY(double lat, int scale) {
        double radians = Math.toRadians(lat);
        double n = scale;
        return Math.max(0, Math.min(scale - 1, (long) Math.floor((1 - Math.log(Math.tan(radians)
                + 1 / Math.cos(radians)) / Math.PI) / 2 * n)));
    }
}
