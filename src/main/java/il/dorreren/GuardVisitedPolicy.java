/*
 * Rules for the visited-tile store: checking zoom-12 tile keys, capping the set at MAX_CELLS,
 * adding tiles around an accurate enough fix, hashing a set to a stable fingerprint, and turning
 * keys into map polygons. clean and geometry drop any key that parse rejects.
 */
package il.dorreren;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.maplibre.geojson.MultiPolygon;
import org.maplibre.geojson.Point;

final class GuardVisitedPolicy {
    static final int MAX_CELLS = 8192;

    private GuardVisitedPolicy() {}

    // Accepts only canonical "12/x/y" zoom-12 tile keys.
    static GuardAutoMapPolicy.Cell parse(String key) {
        // The length cap rejects oversized input before splitting; the longest valid key,
        // 12/4095/4095, has 12 characters.
        if (key == null || key.length() > 20) return null;
        try {
            String[] p = key.split("/");
            if (p.length != 3 || !"12".equals(p[0])) return null;
            int x = Integer.parseInt(p[1]), y = Integer.parseInt(p[2]);
            // Zoom 12 has 4096 tiles per axis; the round-trip check below keeps only the exact
            // spelling Cell.key() produces, and a number that fails to parse ends in the catch as
            // null.
            if (x < 0 || y < 0 || x >= 4096 || y >= 4096) return null;
            GuardAutoMapPolicy.Cell c = new GuardAutoMapPolicy.Cell(x, y);
            return key.equals(c.key()) ? c : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    static SortedSet<String> clean(Collection<String> raw) {
        SortedSet<String> out = new TreeSet<>();
        if (raw == null) return out;
        for (String k : raw) {
            if (parse(k) == null) continue;
            out.add(k);
            // The cap counts kept keys, so which keys survive past 8192 depends on the iteration
            // order of the input.
            if (out.size() >= MAX_CELLS) break;
        }
        return out;
    }

    static boolean remember(Set<String> store, LocationGuard.Result result, long now) {
        LocationGuard.Fix fix = GuardMapPosition.select(true, result, now);
        // A network fix may be twice as coarse as any other fix before it is ignored.
        if (fix == null || fix.accuracy > (fix.network ? 150 : 75)) return false;
        boolean changed = false;
        for (GuardAutoMapPolicy.Cell c : GuardAutoMapPolicy.around(fix.latitude, fix.longitude)) {
            // Near the cap only some neighbouring tiles are added; with 8191 keys stored, at most
            // one more fits.
            if (store.size() >= MAX_CELLS) break;
            changed |= store.add(c.key());
        }
        return changed;
    }

    static String fingerprint(Collection<String> cells) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            // Hashing a sorted copy makes the result independent of input order, and the newline
            // after each key keeps "a" then "b" distinct from "ab".
            for (String c : new TreeSet<>(cells)) d.update((c + "\n").getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d.digest()) sb.append(String.format(Locale.ROOT, "%02x", b & 255));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static MultiPolygon geometry(Collection<String> keys) {
        List<List<List<Point>>> polygons = new ArrayList<>();
        for (String k : keys) {
            GuardAutoMapPolicy.Cell c = parse(k);
            if (c == null) continue;
            // One ring per tile, in longitude-latitude order, closed by repeating the south-west
            // corner.
            polygons.add(Collections.singletonList(Arrays.asList(
                    Point.fromLngLat(c.west(), c.south()), Point.fromLngLat(c.east(), c.south()),
                    Point.fromLngLat(c.east(), c.north()), Point.fromLngLat(c.west(), c.north()),
                    Point.fromLngLat(c.west(), c.south()))));
        }
        return MultiPolygon.fromLngLats(polygons);
    }
}
