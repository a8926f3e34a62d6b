/*
 * Puts a saved-WiFi network fix in place of the position of a degraded guard result. Null, HEALTHY
 * and WAITING results are returned unchanged. FALLBACK, SUSPECT and NO_SIGNAL results may become
 * FALLBACK with the WiFi fix as their position, keeping the reason, raw fixes and flags.
 */
package il.dorreren;

final class GuardWifiSelection {
    /**
     * A saved-WiFi fix older than 10 s is ignored.
     */
    static final long MAX_AGE_MS = 10_000L;

    static LocationGuard.Result apply(LocationGuard.Result base,
                                      LocationGuard.Fix wifi,
                                      long elapsedNowMs) {
        if (base == null || base.state == LocationGuard.State.HEALTHY
                || base.state == LocationGuard.State.WAITING) return base;
        // Only a degraded state may be replaced by a saved WiFi position.
        boolean recoverableBase = base.state == LocationGuard.State.FALLBACK
                || base.state == LocationGuard.State.SUSPECT;
        if (!recoverableBase
                && base.state != LocationGuard.State.NO_SIGNAL) return base;
        if (!valid(wifi, elapsedNowMs, MAX_AGE_MS) || !wifi.savedWifi) return base;
        LocationGuard.Fix live = base.network;
        if (valid(live, elapsedNowMs, LocationGuard.NETWORK_AGE_MS) && !live.savedWifi) {
            // Keep the live network result if the saved position is far from it
            // or not clearly more accurate.
            double allowed = Math.max(250.0, (wifi.accuracy + live.accuracy) * 3.0);
            // Example: WiFi 40 m and live 100 m allow the fixes to be 420 m apart, and 40 ≤ 80
            // passes the accuracy test, so the WiFi fix is used.
            if (LocationGuard.metres(wifi, live) > allowed
                    || wifi.accuracy > live.accuracy * 0.8f) return base;
        }
        return new LocationGuard.Result(LocationGuard.State.FALLBACK, base.reason,
                wifi, base.gps, base.network, base.isolationRequired,
                base.reacquiring);
    }

    /**
     * Requires a fresh, non-mock network fix with valid coordinates and an accuracy above 0 and at
     * most 150 m.
     */
    private static boolean valid(LocationGuard.Fix fix, long elapsedNowMs, long maxAgeMs) {
        return fix != null && fix.network && !fix.mock
                && LocationGuard.fresh(fix, elapsedNowMs, maxAgeMs)
                && Double.isFinite(fix.latitude) && Math.abs(fix.latitude) <= 90.0
                && Double.isFinite(fix.longitude) && Math.abs(fix.longitude) <= 180.0
                && Float.isFinite(fix.accuracy) && fix.accuracy > 0f
                && fix.accuracy <= 150f;
    }

    private GuardWifiSelection() {}
}
