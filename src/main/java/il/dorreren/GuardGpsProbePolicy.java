/*
 * Decides when to start a GPS probe while waiting for the predictor, with backoff between
 * unanswered probes. shouldAttempt both schedules probes and marks them in flight. If a later call
 * still finds a probe in flight, the interval grows from 15 s to 45 s, then doubles: 90, 180, 360,
 * and is capped at 600 s. Measured GPS, required isolation or no longer waiting resets everything.
 */
package il.dorreren;

final class GuardGpsProbePolicy {
    static final long INTERVAL_MS = 15_000L;
    static final long RETRY_INTERVAL_MS = 45_000L;
    private static final long MAXIMUM_INTERVAL_MS = 600_000L;

    private long due = -1L;
    private long lastAttempt = -1L;
    private long interval = INTERVAL_MS;
    private boolean inFlight;

    boolean shouldAttempt(boolean waitingForPredictor,
            boolean locationKnown, LocationGuard.Result current, long elapsed) {
        return shouldAttempt(waitingForPredictor, locationKnown,
                current, elapsed, 0);
    }

    boolean shouldAttempt(boolean waitingForPredictor,
            boolean locationKnown, LocationGuard.Result current, long elapsed,
            int subscribers) {
        if (!waitingForPredictor || current.measuredGps()
                || current.isolationRequired) {
            reset();
            return false;
        }
        // Without a known location, the call continues only to let an in-flight probe advance the
        // backoff or a reacquisition initialize the schedule.
        if (!locationKnown && !inFlight && !current.reacquiring) return false;

        boolean reissueBoundedObserver;
        if (due < 0L) {
            interval = INTERVAL_MS;
            due = elapsed + INTERVAL_MS;
            if (lastAttempt < 0L) lastAttempt = elapsed;
        }
        // The schedule starts above even while reacquiring, but no probe is issued then.
        if (current.reacquiring) return false;
        // A previous attempt got no result: back off before the next one
        if (inFlight) {
            inFlight = false;
            long next = interval == INTERVAL_MS ? RETRY_INTERVAL_MS
                    : Math.min(MAXIMUM_INTERVAL_MS, interval * 2L);
            interval = next;
            due = lastAttempt + interval;
        }
        if (!locationKnown) return false;
        // With four or more subscribers, a probe is forced once 45 s have passed since the last
        // attempt, and the interval drops back to 15 s. For example, lastAttempt 0, interval
        // 600_000 and elapsed 45_000 give true and a due time of 60_000.
        reissueBoundedObserver = subscribers >= 4
                && elapsed - lastAttempt >= RETRY_INTERVAL_MS;
        if (elapsed < due && !reissueBoundedObserver) return false;
        if (reissueBoundedObserver) interval = INTERVAL_MS;
        lastAttempt = elapsed;
        due = elapsed + interval;
        inFlight = true;
        return true;
    }

    /**
     * Records a probe started outside shouldAttempt, scheduling the next one after the current
     * interval.
     */
    void attempted(long elapsed) {
        inFlight = true;
        lastAttempt = elapsed;
        due = elapsed + interval;
    }

    void reset() {
        due = -1L;
        lastAttempt = -1L;
        interval = INTERVAL_MS;
        inFlight = false;
    }
}
