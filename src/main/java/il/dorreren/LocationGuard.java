/*
 * Decides whether GPS fixes can be trusted by checking them against network fixes, a saved-Wi-Fi
 * witness, their own recent history and the wall clock, and reports a State and Reason with the
 * position to use. Callers pass each observation to receive, which updates the stored GPS and
 * network fixes and the trust flags, and call current to read a Result without new input. Once GPS
 * is blocked, a chain of clean fixes that agree with a network or Wi-Fi authority must build up
 * before GPS is healthy again; meanwhile a fresh network fix is offered as fallback.
 */
package il.dorreren;

/** Pure GPS trust policy. GPS and network observations are stored separately and independently. */
public final class LocationGuard {
    public static final long GPS_AGE_MS = 15_000L;
    static final long WIFI_AGE_MS = 10_000L;
    public static final long NETWORK_AGE_MS = 30_000L;
    /**
     * A divergence streak whose first observation is older than this is discarded, both in current
     * and in observeSpatial.
     */
    private static final long SPATIAL_WINDOW_MS = 65_000L;
    static final float NETWORK_FALLBACK_ACCURACY = 1_000f;
    /**
     * Accuracy ceiling in metres for a fix to act as a witness in the agree and diverge checks;
     * network fixes up to NETWORK_FALLBACK_ACCURACY are still stored and can serve as fallback.
     */
    static final float NETWORK_WITNESS_ACCURACY = 150f;

    public enum Reason { NONE, STARTING, STALE, ACCURACY, MOCK, CLOCK, JUMP, DIVERGENCE, RECOVERING, VERIFYING }
    public enum State { WAITING, HEALTHY, SUSPECT, NO_SIGNAL, FALLBACK }

    public static final class Fix {
        public final double latitude, longitude; public final float accuracy, speed, bearing; public final long elapsedMs, wallMs; public final boolean network, mock, savedWifi;
        public Fix(double latitude, double longitude, float accuracy, float speed, long elapsedMs, long wallMs, boolean network, boolean mock) { this(latitude, longitude, accuracy, speed, elapsedMs, wallMs, network, mock, Float.NaN); }
        public Fix(double latitude, double longitude, float accuracy, float speed, long elapsedMs, long wallMs, boolean network, boolean mock, float bearing) { this(latitude, longitude, accuracy, speed, elapsedMs, wallMs, network, mock, bearing, false); }
        public Fix(double latitude, double longitude, float accuracy, float speed, long elapsedMs, long wallMs, boolean network, boolean mock, float bearing, boolean savedWifi) {
            this.latitude = latitude; this.longitude = longitude; this.accuracy = accuracy; this.speed = speed; this.elapsedMs = elapsedMs; this.wallMs = wallMs;
            this.network = network; this.mock = mock; this.bearing = bearing; this.savedWifi = savedWifi;
        }
    }

    public static final class Result {
        public final State state; public final Reason reason; public final boolean isolationRequired; public final boolean reacquiring; public final Fix position, gps, network;
        /**
         * JUMP, DIVERGENCE and MOCK default to requiring isolation; callers that pass the flag
         * explicitly override this.
         */
        Result(State state, Reason reason, Fix position, Fix gps, Fix network) { this(state, reason, position, gps, network, reason == Reason.JUMP || reason == Reason.DIVERGENCE || reason == Reason.MOCK); }
        Result(State state, Reason reason, Fix position, Fix gps, Fix network, boolean isolationRequired) { this(state, reason, position, gps, network, isolationRequired, false); }
        Result(State state, Reason reason, Fix position, Fix gps, Fix network, boolean isolationRequired, boolean reacquiring) { this.state = state; this.reason = reason; this.position = position; this.gps = gps; this.network = network; this.isolationRequired = isolationRequired; this.reacquiring = reacquiring; }
        /**
         * True only for a healthy result whose position is a real, non-mock GPS fix, not the
         * network fallback.
         */
        public boolean measuredGps() { return state == State.HEALTHY && position != null && !position.network && !position.mock; }
    }
    private long started = -1L;
    private final GuardNetworkMotion networkMotion = new GuardNetworkMotion();
    private final GuardNetworkFilter networkFilter = new GuardNetworkFilter();
    /**
     * candidate is the newest fix of the current clean chain and goodGps the last accepted fix;
     * gps and network hold the latest stored fix of each kind. blocked keeps goodGps from being
     * reported, and needsIndependentConfirmation makes recovery require an agreeing authority.
     */
    private Fix candidate, goodGps, network, gps; private Reason problem = Reason.STARTING; private long lastNetworkStamp = -1L, lastGpsStamp = -1L, recoveryUntil = -1L, recoveryStarted = -1L, recoveryFirstFix = -1L; private int cleanCount, spatialCount, spatialNetworkCount; private Fix wifiRecoveryWitness; private long spatialFirst = -1L, spatialGpsStamp = -1L, spatialNetworkStamp = -1L; private Reason spatialReason = Reason.NONE; private boolean blocked, needsIndependentConfirmation;

    public void start(long elapsedMs) { reset(); started = elapsedMs; }
    void beginNativeRecovery(long elapsedMs) { beginNativeRecovery(elapsedMs, null); }
    /**
     * Opens a GPS_AGE_MS recovery window in which GPS is blocked and must rebuild a confirmed
     * chain from scratch.
     */
    void beginNativeRecovery(long elapsedMs, Fix witness) {
        wifiRecoveryWitness = null;
        clearSpatial();
        recoveryStarted = elapsedMs;
        recoveryUntil = elapsedMs + GPS_AGE_MS;
        recoveryFirstFix = -1L;
        candidate = null;
        goodGps = null;
        cleanCount = 0;
        blocked = true;
        problem = Reason.RECOVERING;
        needsIndependentConfirmation = true;
        // Raising lastGpsStamp to one below the start makes receive drop GPS fixes stamped before
        // recovery, while a fix stamped exactly at elapsedMs still passes.
        lastGpsStamp = Math.max(lastGpsStamp, elapsedMs - 1L);
        // Only a saved-Wi-Fi network fix that is non-mock, at most WIFI_AGE_MS old and within 80 m
        // accuracy becomes a witness.
        if (validWifiWitness(witness, elapsedMs)) wifiRecoveryWitness = witness;
    }

    void clearWifiRecoveryWitness() { wifiRecoveryWitness = null; }

    private boolean hasWifiRecoveryWitness(long now) {
        // The witness counts only inside the half-open window from recoveryStarted up to
        // recoveryUntil.
        return recoveryStarted >= 0 && now >= recoveryStarted && recoveryUntil > now && validWifiWitness(wifiRecoveryWitness, now);
    }

    private static boolean validWifiWitness(Fix fix, long now) {
        return fix != null && fix.savedWifi && fix.network && !fix.mock && valid(fix, now, WIFI_AGE_MS, 80f);
    }

    public Result receive(Fix fix, long elapsedMs, long wallMs) {
        // Saved-Wi-Fi fixes are ignored here; they act only as recovery witnesses passed to
        // beginNativeRecovery.
        if (started < 0) started = elapsedMs; if (fix == null || fix.savedWifi) return current(elapsedMs);
        if (fix.mock) {
            if (fix.network) return current(elapsedMs);
            // A mock GPS fix blocks GPS and discards any clean chain in progress; a mock network
            // fix is simply dropped.
            problem = Reason.MOCK; blocked = true; needsIndependentConfirmation = true; cleanCount = 0; candidate = null; recoveryUntil = -1L; recoveryFirstFix = -1L; return current(elapsedMs);
        }
        if (fix.network) {
            // Network fixes must be strictly newer than the last accepted one; repeats and
            // out-of-order fixes change nothing.
            if (fix.elapsedMs <= lastNetworkStamp) return current(elapsedMs);
            if (valid(fix, elapsedMs, NETWORK_AGE_MS, NETWORK_FALLBACK_ACCURACY)
                    && Math.abs(wallMs - fix.wallMs) <= 120_000L) {
                if (networkFilter.accept(fix, elapsedMs)) {
                    network = networkMotion.update(fix, networkFilter.changedCluster());
                    lastNetworkStamp = fix.elapsedMs;
                    // While GPS is trusted, a network fix that disagrees with the latest reliable
                    // GPS fix counts toward a divergence streak.
                    if (!needsIndependentConfirmation && reliableNetwork(network, elapsedMs) && reliableGps(gps, elapsedMs) && diverges(gps, network)) observeSpatial(gps, elapsedMs, Reason.DIVERGENCE);
                }
            }
            return current(elapsedMs);
        }
        if (recoveryStarted >= 0 && fix.elapsedMs < recoveryStarted) return current(elapsedMs);
        if (fix.elapsedMs <= lastGpsStamp) return current(elapsedMs);
        // Rejects fixes stamped in the future, with negative stamps, or older than GPS_AGE_MS;
        // accuracy is not bounded here, only by reliableGps later.
        if (fix.elapsedMs > elapsedMs || fix.elapsedMs < 0 || elapsedMs - fix.elapsedMs > GPS_AGE_MS) return current(elapsedMs);
        if (!valid(fix, elapsedMs, GPS_AGE_MS, Float.MAX_VALUE)) return current(elapsedMs);
        lastGpsStamp = fix.elapsedMs; gps = fix;
        networkFilter.gps(fix, elapsedMs);
        boolean trustedNetwork = reliableNetwork(network, elapsedMs);
        boolean spatialDivergence = reliableGps(fix, elapsedMs) && trustedNetwork && diverges(fix, network);
        // JUMP is chosen only when an accepted fix from the last minute is unreachable at
        // plausible speed and more than 2 km away; otherwise any conflict is reported as
        // DIVERGENCE.
        Reason observedReason = fresh(goodGps, elapsedMs, RECOVERY_MS) && !plausible(goodGps, fix) && metres(goodGps, fix) > 2000 ? Reason.JUMP : Reason.DIVERGENCE;
        if (!needsIndependentConfirmation) {
            if (spatialDivergence) {
                observeSpatial(fix, elapsedMs, observedReason);
                return current(elapsedMs);
            }
            // During an open streak, a fix that neither diverges nor clearly agrees with a trusted
            // network holds the streak rather than ending it.
            if (spatialCount > 0 && (!trustedNetwork || !reliableGps(fix, elapsedMs) || !agrees(fix, network)) && elapsedMs - spatialFirst <= SPATIAL_WINDOW_MS) return current(elapsedMs);
            clearSpatial();
        } else {
            // Network takes precedence; the Wi-Fi witness is used only when no reliable network
            // fix exists.
            Fix authority = trustedNetwork ? network : (hasWifiRecoveryWitness(elapsedMs) ? wifiRecoveryWitness : null);
            if (authority != null && reliableGps(fix, elapsedMs) && diverges(fix, authority)) {
                problem = observedReason; blocked = true; cleanCount = 0; candidate = null; recoveryUntil = -1L; recoveryFirstFix = -1L;
                return current(elapsedMs);
            }
            if (!reliableGps(fix, elapsedMs) || authority == null || !agrees(fix, authority)) {
                cleanCount = 0; candidate = null; recoveryFirstFix = -1L; return current(elapsedMs);
            }
        }
        if (needsIndependentConfirmation && !trustedNetwork && !hasWifiRecoveryWitness(elapsedMs)) { cleanCount = 0; candidate = null; recoveryFirstFix = -1L; return current(elapsedMs); }
        // The chain restarts when there is no candidate, it is stale, or during confirmation the
        // new fix is not reachable from it.
        if (candidate == null || !fresh(candidate, elapsedMs, GPS_AGE_MS) || (needsIndependentConfirmation && !plausible(candidate, fix))) { cleanCount = 0; recoveryFirstFix = -1L; } candidate = fix; if (recoveryFirstFix < 0L) recoveryFirstFix = fix.elapsedMs;
        // Without an unblocked goodGps, acceptance needs three chain fixes spanning at least 2 s:
        // fixes at 0, 500 and 1000 ms stay RECOVERING, and a fourth at 2000 ms is accepted.
        if (++cleanCount < 3 && (goodGps == null || blocked) || (goodGps == null || blocked) && fix.elapsedMs - recoveryFirstFix < 2_000L) { problem = Reason.RECOVERING; return current(elapsedMs); }
        // The fix is accepted; accuracy worse than 75 m or a wall clock off by more than two
        // minutes is still reported as a healthy problem.
        goodGps = fix; blocked = false; needsIndependentConfirmation = false; problem = fix.accuracy > 75f ? Reason.ACCURACY : Math.abs(wallMs - fix.wallMs) > 120_000L ? Reason.CLOCK : Reason.NONE;
        clearSpatial(); wifiRecoveryWitness = null; recoveryFirstFix = -1L; recoveryUntil = -1L; recoveryStarted = -1L; return current(elapsedMs);
    }

    public Result current(long elapsedMs) {
        if (spatialFirst >= 0L && elapsedMs - spatialFirst > SPATIAL_WINDOW_MS) clearSpatial();
        if (!blocked && fresh(goodGps, elapsedMs, GPS_AGE_MS)) return new Result(State.HEALTHY, spatialCount > 0 ? Reason.VERIFYING : problem, goodGps, gps, network, false);
        // A divergence streak with a stale goodGps still reports the latest GPS fix as healthy
        // while verification continues.
        if (!blocked && spatialCount > 0 && fresh(gps, elapsedMs, GPS_AGE_MS)) return new Result(State.HEALTHY, Reason.VERIFYING, gps, gps, network, false);
        if (!blocked && fresh(gps, elapsedMs, GPS_AGE_MS)) return new Result(State.WAITING, Reason.RECOVERING, null, gps, network, false);
        // The first GPS_AGE_MS after start report STARTING instead of STALE.
        if (!blocked && (started < 0 || (elapsedMs - started < GPS_AGE_MS))) return new Result(State.WAITING, Reason.STARTING, null, gps, network, false);
        // Recovery lasts for the window, or past it while a chain is under way: a fresh candidate
        // once confirmation is no longer needed, otherwise a chain at most 3 s old.
        boolean recovering = recoveryStarted >= 0 && elapsedMs >= recoveryStarted && (recoveryUntil > elapsedMs || (candidate != null && recoveryFirstFix >= 0 && elapsedMs >= recoveryFirstFix && ((!needsIndependentConfirmation && fresh(candidate, elapsedMs, GPS_AGE_MS)) || (elapsedMs - recoveryFirstFix <= 3_000L && fresh(candidate, elapsedMs, 3_000L)))));
        if (!recovering) wifiRecoveryWitness = null;
        // After a recovery has ended, a leftover RECOVERING problem is reported as STALE.
        Reason reason = recovering ? Reason.RECOVERING : (blocked ? problem : Reason.STALE); if (recoveryStarted >= 0 && !recovering && reason == Reason.RECOVERING) reason = Reason.STALE;
        // A network fix up to NETWORK_AGE_MS old is offered as fallback; isolation is required
        // while GPS still awaits confirmation.
        if (fresh(network, elapsedMs, NETWORK_AGE_MS)) return new Result(State.FALLBACK, reason, network, gps, network, needsIndependentConfirmation, recovering);
        return new Result(needsIndependentConfirmation ? State.SUSPECT : State.NO_SIGNAL, reason, null, gps, network, needsIndependentConfirmation, recovering);
    }
    /** Last network-input decision made by the network filter. */
    String networkDecision() {
        return networkFilter.decision();
    }

    int rejectedNetworkCount() {
        return networkFilter.rejected();
    }

    Fix networkInput() {
        return networkFilter.input();
    }
    public void reset() { networkMotion.reset(); networkFilter.reset(); wifiRecoveryWitness = null; candidate = null; goodGps = null; network = null; gps = null; lastNetworkStamp = -1L; lastGpsStamp = -1L; started = -1L; recoveryFirstFix = -1L; recoveryUntil = -1L; recoveryStarted = -1L; cleanCount = 0; clearSpatial(); blocked = false; needsIndependentConfirmation = false; problem = Reason.STARTING; }

    private static final long RECOVERY_MS = 60_000L;
    public static boolean fresh(Fix fix, long elapsedMs, long maxAge) { return fix != null && fix.elapsedMs >= 0 && fix.elapsedMs <= elapsedMs && elapsedMs - fix.elapsedMs <= maxAge; }
    static long maxAge(Fix fix) { return fix != null && fix.savedWifi ? WIFI_AGE_MS : fix != null && fix.network ? NETWORK_AGE_MS : GPS_AGE_MS; }
    /**
     * Speed may be -1, presumably meaning unknown; NaN and infinite values fail the checks.
     */
    private static boolean valid(Fix fix, long elapsedMs, long maxAge, float maxAccuracy) { return fresh(fix, elapsedMs, maxAge) && Double.isFinite(fix.latitude) && Double.isFinite(fix.longitude) && Math.abs(fix.latitude) <= 90 && Math.abs(fix.longitude) <= 180 && Float.isFinite(fix.accuracy) && fix.accuracy > 0 && fix.accuracy <= maxAccuracy && Float.isFinite(fix.speed) && fix.speed >= -1f; }
    /**
     * Allows 75 m/s of travel plus twice the summed accuracy, at least 30 m: 10 s apart at 10 m
     * each gives 750 + 40 = 790 m.
     */
    private static boolean plausible(Fix old, Fix current) { long age = current.elapsedMs - old.elapsedMs; return age > 0 && metres(old, current) <= 75d * age / 1000d + Math.max(30d, (old.accuracy + current.accuracy) * 2d); }
    /**
     * Needs 2 km or three times the summed accuracy, plus 75 m/s of the stamp gap: accuracies 20
     * and 100 m, 4 s apart, give 2000 + 300 = 2300 m.
     */
    private static boolean diverges(Fix gps, Fix network) { double age = Math.abs(gps.elapsedMs - network.elapsedMs) * 75d / 1000d; return metres(gps, network) > Math.max(2_000d, (gps.accuracy + network.accuracy) * 3d) + age; }
    private static boolean reliableGps(Fix fix, long elapsedMs) { return fix != null && !fix.mock && !fix.network && valid(fix, elapsedMs, GPS_AGE_MS, NETWORK_WITNESS_ACCURACY); }
    private static boolean reliableNetwork(Fix fix, long elapsedMs) { return fix != null && fix.network && !fix.mock && valid(fix, elapsedMs, NETWORK_AGE_MS, NETWORK_WITNESS_ACCURACY); }
    /**
     * Agreement tolerates at least 200 m: accuracies 10 and 100 m, 2 s apart, give 330 + 150 = 480
     * m.
     */
    private static boolean agrees(Fix gps, Fix network) { return metres(gps, network) <= Math.max(200d, (gps.accuracy + network.accuracy) * 3d) + Math.abs(gps.elapsedMs - network.elapsedMs) * 75d / 1000d; }
    private void clearSpatial() { spatialGpsStamp = spatialNetworkStamp = spatialFirst = -1L; spatialCount = spatialNetworkCount = 0; spatialReason = Reason.NONE; }
    /**
     * Blocks GPS once a streak within SPATIAL_WINDOW_MS has three distinct GPS stamps, two
     * distinct network stamps and a 2 s span; JUMP overrides the first reason. Distinct network
     * stamps are read from the stored network field, not the argument.
     */
    private void observeSpatial(Fix gps, long elapsedMs, Reason reason) { if (spatialFirst < 0L || elapsedMs - spatialFirst > SPATIAL_WINDOW_MS) clearSpatial(); if (spatialFirst < 0L) { spatialFirst = elapsedMs; spatialReason = reason; } if (reason == Reason.JUMP) spatialReason = reason; if (network.elapsedMs != spatialNetworkStamp) { spatialNetworkCount++; spatialNetworkStamp = network.elapsedMs; } if (gps.elapsedMs != spatialGpsStamp) { spatialCount++; spatialGpsStamp = gps.elapsedMs; } if (spatialCount >= 3 && spatialNetworkCount >= 2 && elapsedMs - spatialFirst >= 2_000L) { blocked = true; needsIndependentConfirmation = true; problem = spatialReason; goodGps = null; cleanCount = 0; candidate = null; recoveryUntil = -1L; recoveryFirstFix = -1L; clearSpatial(); } }
    /**
     * Haversine distance with mean Earth radius; clamping h to [0, 1] keeps rounding from making
     * asin return NaN.
     */
    static double metres(Fix a, Fix b) { double phi1 = Math.toRadians(a.latitude), phi2 = Math.toRadians(b.latitude), dPhi = Math.toRadians(b.latitude - a.latitude), dLambda = Math.toRadians(b.longitude - a.longitude), h = Math.sin(dPhi / 2) * Math.sin(dPhi / 2) + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2); return 6_371_008.8d * 2 * Math.asin(Math.sqrt(Math.max(0d, Math.min(1d, h)))); }
}
