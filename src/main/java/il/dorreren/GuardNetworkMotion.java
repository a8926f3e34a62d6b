/*
 * Derives speed and bearing for non-mock network fixes by comparing each one with an anchor fix.
 * Any other input, or a start flag, clears the anchor. The rebuilt fix keeps the input's position,
 * accuracy and times, with speed -1 and NaN bearing unless movement was measured.
 */
package il.dorreren;

final class GuardNetworkMotion {
    private static final double MAX_UNCERTAINTY_MPS = 5;
    private LocationGuard.Fix anchor;
    LocationGuard.Fix update(LocationGuard.Fix f) { return update(f, false); }

    LocationGuard.Fix update(LocationGuard.Fix f, boolean started) {
        if (f == null || !f.network || f.mock) { reset(); return f; }
        if (started) reset();
        float speed = -1;
        float bearing = Float.NaN;
        if (anchor == null) {
            anchor = f;
        } else {
            long dtMs = f.elapsedMs - anchor.elapsedMs;
            // Fixes that are not newer than the anchor pass through unchanged and leave the anchor
            // in place.
            if (dtMs <= 0) return f;
            if (dtMs > 45000) {
                anchor = f;
            } else {
                double metres = LocationGuard.metres(anchor, f);
                double uncertainty = anchor.accuracy + f.accuracy;
                // The anchor stays put for small moves, so displacement accumulates. Example:
                // accuracies 20 and 20 over 10 s need more than 60 m, and their 40 m sum gives 4
                // m/s of uncertainty, within the 5 m/s cap; a 100 m move then yields 10 m/s.
                if (dtMs >= 2000 && metres > Math.max(15, uncertainty * 1.5)) {
                    double seconds = dtMs;
                    double mps = metres * 1000 / seconds;
                    if (mps <= 55 && uncertainty * 1000 / seconds <= MAX_UNCERTAINTY_MPS) {
                        double lat1 = Math.toRadians(anchor.latitude), lat2 = Math.toRadians(f.latitude);
                        double dLon = Math.toRadians(f.longitude - anchor.longitude);
                        // Initial great-circle bearing, shifted by 360 and taken modulo 360 into
                        // [0, 360).
                        bearing = (float) ((Math.toDegrees(Math.atan2(
                                Math.sin(dLon) * Math.cos(lat2),
                                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon))) + 360) % 360);
                        speed = (float) mps;
                    }
                    // Advances once the move clears the threshold, whether or not speed and
                    // bearing were set.
                    anchor = f;
                }
            }
        }
        return new LocationGuard.Fix(f.latitude, f.longitude, f.accuracy, speed, f.elapsedMs, f.wallMs,
                true, false, bearing);
    }

    void reset() { anchor = null; }
}
