/*
 * Chooses zoom-12 Web Mercator map tiles to keep around a position and defines the cache limits.
 * around returns the tile holding the point plus each tile touched by a box reaching about one
 * kilometre in every direction. Duplicates are removed in insertion order, so the centre tile
 * comes first. needsTrim reports when there are more than 256 tiles, more than 1 GiB stored, or
 * under 200 MiB free.
 */
package il.dorreren;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GuardAutoMapPolicy {
    static final int ZOOM = 12;
    static final int TILES = 1 << ZOOM;
    static final int MAX_CELLS = 256;
    static final long MAX_BYTES = 1_073_741_824L;
    static final long RESERVE_BYTES = 200L * 1024L * 1024L;
    /**
     * Latitude limit of the square Web Mercator world; points beyond it yield no cells.
     */
    static final double LAT_LIMIT = 85.05112878;

    private GuardAutoMapPolicy() { }

    static final class Cell {
        final int x;
        final int y;

        Cell(int x, int y) {
            // Wraps x into 0..4095 so boxes crossing the antimeridian land on real columns, e.g.
            // -1 becomes 4095; y is stored unchanged.
            this.x = ((x % TILES) + TILES) % TILES;
            this.y = y;
        }

        String key() {
            return ZOOM + "/" + x + "/" + y;
        }

        double west() {
            return x * 360d / TILES - 180d;
        }

        double east() {
            return (x + 1) * 360d / TILES - 180d;
        }

        double north() {
            return latitude(y);
        }

        double south() {
            return latitude(y + 1);
        }
    }

    static List<Cell> around(double latitude, double longitude) {
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > LAT_LIMIT || Math.abs(longitude) > 180d) {
            return Collections.emptyList();
        }
        int centerX = tileX(longitude);
        int centerY = tileY(latitude);
        Map<String, Cell> result = new LinkedHashMap<>();
        Cell center = new Cell(centerX, centerY);
        result.put(center.key(), center);
        // About one kilometre expressed in degrees of latitude.
        double radiusLatitude = 0.008983111749910169;
        // A degree of longitude shrinks with cos(latitude), so the same distance needs a wider
        // longitude span away from the equator.
        double radiusLongitude = radiusLatitude / Math.cos(Math.toRadians(latitude));
        int left = tileX(longitude - radiusLongitude);
        int right = tileX(longitude + radiusLongitude);
        // Tile rows grow southwards, so top comes from the northern edge and the loop runs from
        // top down to bottom.
        int top = tileY(latitude + radiusLatitude);
        int bottom = tileY(latitude - radiusLatitude);
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                Cell cell = new Cell(x, y);
                result.put(cell.key(), cell);
            }
        }
        return new ArrayList<>(result.values());
    }

    static boolean needsTrim(int cells, long bytes, long usable) {
        return cells > MAX_CELLS || bytes > MAX_BYTES || usable < RESERVE_BYTES;
    }

    private static int tileX(double longitude) {
        return (int) Math.floor((longitude + 180d) / 360d * TILES);
    }

    private static int tileY(double latitude) {
        double radians = Math.toRadians(Math.max(-LAT_LIMIT, Math.min(LAT_LIMIT, latitude)));
        double mercator = (1d - Math.log(Math.tan(radians) + 1d / Math.cos(radians)) / Math.PI)
                / 2d * TILES;
        // The fractional Mercator row is floored and clamped into 0..4095.
        return Math.max(0, Math.min(TILES - 1, (int) Math.floor(mercator)));
    }

    /**
     * Inverse Mercator gives the latitude of row y's northern edge, which is why south() passes y
     * + 1.
     */
    private static double latitude(int y) {
        double value = Math.PI * (1d - 2d * y / TILES);
        return Math.toDegrees(Math.atan(Math.sinh(value)));
    }
}
