/*
 * Screens incoming location fixes against a reference track built from recent GPS fixes. gps
 * maintains the track and accept judges each fix, and both use the last accepted fix; accept also
 * keeps a pending jump candidate. The track can only be seeded near a fresh accepted fix. The
 * getters report on the latest accept call until reset.
 */
package il.dorreren;

import il.dorreren.LocationGuard.Fix;

final class GuardNetworkFilter {
    private Fix gpsTrack;
    private Fix accepted;
    private Fix pending;
    private long seen = -1;
    private long pendingSince = -1;
    private int rejected;
    private boolean changedCluster;
    private Fix input;
    private String decision = "waiting";

    void gps(Fix f, long nowMs) {
        if (f.mock || f.network || f.accuracy > 75 || !LocationGuard.fresh(f, nowMs, 5000)) {
            gpsTrack = null;
        } else {
            if (gpsTrack != null && f.elapsedMs > gpsTrack.elapsedMs) {
                // A gap over 15 s or an unreachable move drops the track, so it can be reseeded
                // below.
                if (f.elapsedMs - gpsTrack.elapsedMs > 15000 || !continuous(gpsTrack, f)) gpsTrack = null;
            }
            if (gpsTrack == null && accepted != null && accepted.accuracy <= 150 && LocationGuard.fresh(accepted, nowMs, 5000)) {
                // Example: accuracies 20 and 30 give max(100, 100) = 100 m, plus 55 m per second
                // between the two fixes.
                float joined = Math.max(100, (f.accuracy + accepted.accuracy) * 2);
                double max = joined + Math.abs(f.elapsedMs - accepted.elapsedMs) * 55 / 1000.0;
                if (LocationGuard.metres(f, accepted) <= max) gpsTrack = f;
            }
            if (gpsTrack != null && f.elapsedMs > gpsTrack.elapsedMs) gpsTrack = f;
        }
    }

    boolean accept(Fix f, long nowMs) {
        if (f.elapsedMs <= seen) return false;
        seen = f.elapsedMs;
        input = f;
        // A coarse fix must stay within at least 1000 m of the track plus 55 m/s of drift; a
        // conflict also discards the pending jump.
        if (f.accuracy > 150 && LocationGuard.fresh(gpsTrack, nowMs, 5000)) {
            double walk = Math.max(1000, (f.accuracy + gpsTrack.accuracy) * 2)
                    + Math.abs(f.elapsedMs - gpsTrack.elapsedMs) * 55 / 1000.0;
            if (LocationGuard.metres(f, gpsTrack) > walk) {
                pending = null; pendingSince = -1;
                return reject("coarse_track_conflict");
            }
        }
        boolean nearTrack = f.accuracy <= 150 && LocationGuard.fresh(gpsTrack, nowMs, 5000) 
                && Math.abs(f.elapsedMs - gpsTrack.elapsedMs) <= 5000
                && LocationGuard.metres(f, gpsTrack)
                <= Math.max(100, (f.accuracy + gpsTrack.accuracy) * 2)
                + Math.abs(f.elapsedMs - gpsTrack.elapsedMs) * 55 / 1000.0;
        boolean continuous = accepted == null || continuous(accepted, f);
        // accepted is only read here when it is set, because a null accepted makes continuous
        // true. A break more than 120 s after the last accepted fix is accepted outright.
        if (!(nearTrack || continuous) && f.elapsedMs - accepted.elapsedMs <= 120000) {
            // Trace: off-cluster fixes at 100 s, 103 s and 106 s, each continuous with the one
            // before, are rejected, rejected, then confirmed. pendingSince stays at 100 s while
            // pending follows the latest fix.
            if (pending == null || f.elapsedMs - pendingSince > 60000 || !continuous(pending, f)) {
                pending = f; pendingSince = f.elapsedMs;
                return reject("jump_pending");
            }
            pending = f;
            if (f.elapsedMs - pendingSince < 5000) return reject("jump_pending");
            decision = "jump_confirmed";
        } else decision = "accepted";
        // Also true for fixes accepted only because they sit near the GPS track.
        changedCluster = !continuous;
        accepted = f;
        pending = null; pendingSince = -1;
        return true;
    }

    private boolean reject(String reason) { decision = reason; rejected++; return false; }

    // Reachable at up to 55 m/s, with accuracy slack of at least 100 m.
    private static boolean continuous(Fix a, Fix b) {
        // Example: accuracies 40 and 30 over 10 s allow 550 + 100 = 650 m.
        long dt = b.elapsedMs - a.elapsedMs; if (dt <= 0) return false;
        return LocationGuard.metres(a, b) <= dt * 55 / 1000.0 + Math.max(100, a.accuracy + b.accuracy);
    }

    String decision() { return decision; }
    boolean changedCluster() { return changedCluster; }
    int rejected() { return rejected; }
    Fix input() { return input; }
    void reset() { gpsTrack = null; accepted = pending = null; seen = pendingSince = -1; rejected = 0; changedCluster = false; input = null; decision = "waiting"; }
}
