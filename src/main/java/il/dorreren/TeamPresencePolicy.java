package il.dorreren;

final class TeamPresencePolicy {
    static boolean active(boolean available, boolean authorized, boolean guard,
                          boolean position, boolean work, boolean pause) {
        // && binds tighter than ||, so guard alone is enough. Without it, position, work and pause
        // must all hold.
        return available && authorized && (guard || position && work && pause);
    }

    static boolean enabled(int state, boolean guard) {
        return state == 4 && guard;
    }

    /** Location may be shared only while presence is active. */
    static boolean location(boolean available, boolean authorized, boolean guard,
                            boolean position, boolean mapAvailable,
                            boolean publishLocation) {
        // mapAvailable and publishLocation fill the work and pause slots of active.
        boolean positioning = active(available, authorized, guard,
            position, mapAvailable, publishLocation);
        return positioning && mapAvailable && position;
    }

    /**
     * Accepts the selected fix only if it is accurate enough (150 m for a
     * network fix, 75 m otherwise) and at most 20 s old.
     */
    static LocationGuard.Fix position(boolean networkAvailable, LocationGuard.Result result,
                                      long now) {
        LocationGuard.Fix candidate =
            GuardMapPosition.select(networkAvailable, result, now);
        if (candidate == null) return null;
        int limit = candidate.network ? 150 : 75;
        // A network fix at 120 m accuracy passes when now - elapsedMs is 10000, but fails at
        // 25000. A non-network fix at 120 m always fails.
        return candidate.accuracy <= limit &&
            now - candidate.elapsedMs <= 20000L
            ? candidate : null;
    }

    private TeamPresencePolicy() {}
}
