/*
 * Decides whether the current GPS fix and a WiFi scan can be stored as a training sample.
 * positionReason checks, in order, the clocks, the guard result, the position and raw GPS fixes,
 * the satellite count, a fresh network fix, their agreement and stability. blockingReason runs
 * positionReason first, then checks the scan window and how far the fix could have moved during
 * the scan. Both return the code of the first failed check, or null if none fail, and canLearn is
 * true only for null. The order of checks decides which reason is reported when several fail.
 */
package il.dorreren;

final class GuardWifiLearningPolicy {
    static boolean canLearn(LocationGuard.Result result,
                            boolean resetInProgress,
                            long elapsedNowMs,
                            long wallNowMs,
                            long scanStartElapsedMs,
                            long scanEndElapsedMs,
                            int satellites,
                            long stableSince) {
        return blockingReason(result, resetInProgress, elapsedNowMs, wallNowMs,
                scanStartElapsedMs, scanEndElapsedMs, satellites, stableSince) == null;
    }

    /**
     * When positionReason returns null, result.position is known to be non-null, which the code
     * after the scan check relies on.
     */
    static String blockingReason(LocationGuard.Result result,
                                 boolean resetInProgress,
                                 long elapsedNowMs,
                                 long wallNowMs,
                                 long scanStartElapsedMs,
                                 long scanEndElapsedMs,
                                 int satellites,
                                 long stableSince) {
        String position = positionReason(result, resetInProgress,
                elapsedNowMs, wallNowMs, satellites, stableSince);
        if (position != null) return position;
        // The scan must have started no more than 10 s ago and ended no later than now, and its
        // end must not come before its start.
        if (scanStartElapsedMs < 0 || scanEndElapsedMs < scanStartElapsedMs
                || scanEndElapsedMs > elapsedNowMs
                || elapsedNowMs - scanStartElapsedMs > 10_000L) {
            return "waiting_scan";
        }
        LocationGuard.Fix fix = result.position;
        // distance is the larger of the gaps between the fix time and the two ends of the scan.
        long distance = Math.max(Math.abs(scanStartElapsedMs - fix.elapsedMs),
                Math.abs(scanEndElapsedMs - fix.elapsedMs));
        // The position fix must be close in time to both ends of the scan.
        if (distance > 3_000L) return "training_sync";
        // Invalid input makes sampleAccuracy infinite, which also fails the 35 m limit.
        float movement = sampleAccuracy(fix, scanStartElapsedMs, scanEndElapsedMs);
        if (movement > 35f) return "training_motion";
        return null;
    }

    static String positionReason(LocationGuard.Result result,
                                 boolean resetInProgress,
                                 long elapsedNowMs,
                                 long wallNowMs,
                                 int satellites,
                                 long stableSince) {
        if (elapsedNowMs < 0L || wallNowMs <= 0L) return "training_clock";
        if (resetInProgress) return "training_correction";
        if (result == null || result.state != LocationGuard.State.HEALTHY
                || result.reason != LocationGuard.Reason.NONE
                || result.reacquiring || result.isolationRequired) {
            return "training_gps";
        }
        // Both the position and the raw GPS fix must pass the same checks.
        LocationGuard.Fix primary = result.position;
        LocationGuard.Fix network = result.network;
        for (LocationGuard.Fix gps : new LocationGuard.Fix[]{primary, result.gps}) {
            if (gps == null || gps.network || gps.mock || gps.savedWifi || !dataValid(gps)) {
                return "training_gps_data";
            }
            if (!LocationGuard.fresh(gps, elapsedNowMs, 3_000L)) {
                return "training_gps_stale";
            }
            // Wall times may differ from wallNowMs by up to 2 minutes in either direction.
            if (gps.wallMs <= 0L || Math.abs(wallNowMs - gps.wallMs) > 120_000L) return "training_clock";
            if (gps.accuracy > 20f) return "training_gps_accuracy";
        }
        if (satellites < 4) return "training_satellites";
        if (network == null || !network.network || network.mock || network.savedWifi
                || !LocationGuard.fresh(network, elapsedNowMs, 5_000L)) {
            return "training_network";
        }
        if (!dataValid(network)) return "training_network_data";
        if (network.wallMs <= 0L || Math.abs(wallNowMs - network.wallMs) > 120_000L) {
            return "training_clock";
        }
        if (network.accuracy > 100f) return "training_network_accuracy";
        double disagreement = LocationGuard.metres(primary, network);
        // The allowed disagreement is twice the summed accuracies, and at least 100 m. For
        // example, GPS 10 m and network 60 m allow 140 m, and a non-finite distance fails.
        if (!Double.isFinite(disagreement)
                || disagreement > Math.max(100f, (primary.accuracy + network.accuracy) * 2f)) {
            return "training_disagreement";
        }
        // The position must have been stable for at least 15 s, and a stableSince later than now
        // is rejected.
        if (stableSince < 0L || stableSince > elapsedNowMs
                || elapsedNowMs - stableSince < 15_000L) return "training_stability";
        return null;
    }

    /**
     * Returns infinity for invalid input or a time gap over 3 s.
     */
    static float sampleAccuracy(LocationGuard.Fix fix, long startElapsedMs, long endElapsedMs) {
        if (fix == null || fix.elapsedMs < 0L
                || startElapsedMs < 0L || endElapsedMs < startElapsedMs
                || !Float.isFinite(fix.accuracy) || fix.accuracy <= 0f
                || !Float.isFinite(fix.speed) || fix.speed < -1f || fix.speed > 75f) {
            return Float.POSITIVE_INFINITY;
        }
        long span = Math.max(Math.abs(startElapsedMs - fix.elapsedMs),
                Math.abs(endElapsedMs - fix.elapsedMs));
        if (span > 3_000L) return Float.POSITIVE_INFINITY;
        // Grow the accuracy by the distance covered over the time gap;
        // an unknown (negative) speed counts as 15 m/s.
        float speed = fix.speed < 0f ? 15f : Math.max(0f, fix.speed);
        // Example: accuracy 10 m, speed 5 m/s and a 2 s gap give 20 m. An unknown speed over the
        // same gap gives 40 m.
        return fix.accuracy + speed * span / 1_000f;
    }

    /**
     * Speeds from -1 up to 0 pass this check, and sampleAccuracy treats them as unknown.
     */
    private static boolean dataValid(LocationGuard.Fix fix) {
        return Double.isFinite(fix.latitude) && Double.isFinite(fix.longitude)
                && Math.abs(fix.latitude) <= 90.0 && Math.abs(fix.longitude) <= 180.0
                && Float.isFinite(fix.accuracy) && fix.accuracy > 0f
                && Float.isFinite(fix.speed) && fix.speed >= -1f && fix.speed <= 75f;
    }
}
