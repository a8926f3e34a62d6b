/*
 * Tracks a walker's progress along a GuardRoutePlan polyline from successive position fixes and
 * reports at most one event per fix. update screens each fix for validity, accuracy, age and
 * ordering, then uses project to match it to a window of route segments. It then runs the
 * off-route, reacquisition, arrival and cue-announcement checks in that order, and each exit goes
 * through snapshot. Sample counters and start timestamps persist between calls to debounce state
 * changes, and the spoken-id sets stop any cue from being announced twice. Once ARRIVED, further
 * updates return unchanged snapshots.
 */
package il.dorreren;

import java.util.HashSet;
import java.util.Set;

final class GuardRouteTracker {
    /**
     * Longest allowed gap in milliseconds between fixTime and now; older fixes count as unusable.
     */
    private static final long MAX_AGE = 15_000;

    enum State { WAITING, TRACKING, OFF_ROUTE, ARRIVED }
    enum Type {
        ADVANCE,
        TURN,
        ARRIVAL,
        OFF_ROUTE,
        POSITION_UNAVAILABLE,
        POSITION_APPROXIMATE,
        RESUMED
    }

    /**
     * Only TURN and ADVANCE carry a cue and a real distance; every other event type is built with
     * a null cue and 0.
     */
    static final class Event {
        final Type type;
        final GuardRoutePlan.Cue cue;
        final double distanceMeters;

        Event(Type type, GuardRoutePlan.Cue cue, double distanceMeters) {
            this.type = type;
            this.cue = cue;
            this.distanceMeters = distanceMeters;
        }
    }

    /**
     * distanceToCue is NaN whenever nextCue is null, which includes every state other than
     * TRACKING.
     */
    static final class Snapshot {
        final State state;
        final double progressMeters;
        final double remainingMeters;
        final GuardRoutePlan.Cue nextCue;
        final double distanceToCue;
        final Event event;
        final boolean approximate;

        Snapshot(State state, double progressMeters, double remainingMeters,
                 GuardRoutePlan.Cue nextCue, double distanceToCue, Event event,
                 boolean approximate) {
            this.state = state;
            this.progressMeters = progressMeters;
            this.remainingMeters = remainingMeters;
            this.nextCue = nextCue;
            this.distanceToCue = distanceToCue;
            this.event = event;
            this.approximate = approximate;
        }
    }

    /**
     * along is the route distance of the matched point, distance is the offset from the fix in
     * meters, and score is that offset plus the progress penalties added in project.
     */
    private static final class Projection {
        double along;
        double distance;
        double score;

        Projection(double along, double distance, double score) {
            this.along = along;
            this.distance = distance;
            this.score = score;
        }
    }

    private final GuardRoutePlan plan;
    private final double initialReach;
    /**
     * Ids of cues already announced; a TURN also marks the advance set, so no ADVANCE can follow a
     * TURN for the same cue.
     */
    private final Set<Integer> advanceSpoken = new HashSet<>();
    private final Set<Integer> turnSpoken = new HashSet<>();

    private State state = State.WAITING;
    private double progress;
    private double initialProgress;
    private boolean initialized;
    private boolean approximate;
    private boolean coarseRecovery;
    private boolean wasTracking;
    /**
     * -1 means no fix or match has been recorded yet.
     */
    private long lastFix = -1;
    private long lastMatch = -1;
    private long offSince = -1;
    private long arrivalSince = -1;
    private long recoverySince = -1;
    private int offSamples;
    private int arrivalSamples;
    private int recoverySamples;
    private double matchedLatitude;
    private double matchedLongitude;

    GuardRouteTracker(GuardRoutePlan plan) {
        this(plan, 90);
    }

    GuardRouteTracker(GuardRoutePlan plan, double initialReach) {
        if (plan == null) throw new IllegalArgumentException("Route missing");
        this.plan = plan;
        // Clamps the reach to 90..3000 m, so 5000 gives 3000, 10 gives 90 and NaN gives 90.
        this.initialReach = Double.isFinite(initialReach)
                ? Math.max(90, Math.min(3000, initialReach)) : 90;
    }

    Snapshot snapshot() {
        return snapshot(null);
    }

    Snapshot update(double latitude, double longitude, double accuracy,
                    double speedMps, double bearing, long fixTime, long now) {
        if (state == State.ARRIVED) {
            return snapshot(null);
        }
        // For example, accuracy 0, accuracy 151, a fix time after now, or a fix 16 s old each
        // makes the fix unusable.
        boolean usable = GuardRoutePlan.valid(latitude, longitude)
                && Double.isFinite(accuracy) && accuracy > 0 && accuracy <= 150
                && fixTime >= 0 && now >= fixTime && now - fixTime <= MAX_AGE;
        // A fix with accuracy over 50 m is treated as coarse; it sets coarseRecovery, which forces
        // the slower recovery path on the next good fixes.
        boolean coarse = usable && accuracy > 50;
        if (!usable || coarse) {
            arrivalSince = -1;
            arrivalSamples = 0;
            recoverySamples = 0;
            recoverySince = -1;
            offSince = -1;
            offSamples = 0;
            if (coarse) coarseRecovery = true;
            approximate = coarse;
            // Only a drop out of a non-WAITING state after tracking has begun raises an event, so
            // a run of bad fixes is announced once.
            boolean changed = wasTracking && state != State.WAITING;
            state = State.WAITING;
            return snapshot(changed ? new Event(coarse
                    ? Type.POSITION_APPROXIMATE
                    : Type.POSITION_UNAVAILABLE, null, 0) : null);
        }
        approximate = coarseRecovery;
        // Duplicate or out-of-order fixes are dropped; lastFix advances only after projection.
        if (fixTime <= lastFix) return snapshot(null);
        boolean hasSpeed = Double.isFinite(speedMps) && speedMps >= 0;
        double speed = hasSpeed ? Math.min(70, speedMps) : 0;
        // Seconds since the last matched fix, clamped to 0..30.
        double elapsed = lastMatch < 0 ? 0
                : Math.max(0, Math.min(30, (fixTime - lastMatch) / 1000.0));
        // Without a reported speed, speed is estimated from the last matched point, for example 40
        // m over 10 s gives 4 m/s.
        if (!hasSpeed && initialized && elapsed > 0) {
            speed = Math.min(70, GuardRoutePlan.distance(matchedLatitude, matchedLongitude,
                    latitude, longitude) / elapsed);
        }
        // Forward search window: with elapsed 10 s, speed 4 and accuracy 10 it is 10*4*1.7+20 = 88
        // m. Before the first match it is initialReach measured from the route start.
        double reach = initialized
                ? Math.max(65, elapsed * speed * 1.7 + accuracy * 2)
                : Math.max(initialReach, accuracy * 2);
        // Allows matches up to 25 m behind progress to absorb jitter.
        double lower = Math.max(0, progress - 25);
        double upper = Math.min(plan.lengthMeters, progress + reach);
        Projection projection = project(latitude, longitude, lower, upper, speed, bearing);
        lastFix = fixTime;
        // Accuracy 20 gives 30 m, accuracy 10 gives the 22 m floor, and accuracy 40 hits the 45 m
        // cap.
        double offRadius = Math.max(22, Math.min(45, accuracy * 1.5));
        if (projection == null || projection.distance > offRadius) {
            arrivalSince = -1;
            arrivalSamples = 0;
            recoverySamples = 0;
            recoverySince = -1;
            if (offSince < 0) offSince = fixTime;
            offSamples++;
            // Off-route needs three consecutive misses spanning at least 5 s.
            if (offSamples >= 3 && fixTime - offSince >= 5000) {
                coarseRecovery = false;
                approximate = false;
                boolean wasOff = state == State.OFF_ROUTE;
                state = State.OFF_ROUTE;
                return snapshot(wasOff ? null : new Event(Type.OFF_ROUTE, null, 0));
            }
            return snapshot(null);
        }
        offSince = -1;
        offSamples = 0;
        // && binds tighter than ||, so this reads (initialized && OFF_ROUTE or WAITING) ||
        // coarseRecovery; the very first match is not reacquiring unless a coarse fix came
        // earlier.
        boolean reacquiring = initialized
                && (state == State.OFF_ROUTE || state == State.WAITING)
                || coarseRecovery;
        if (reacquiring) {
            if (recoverySince < 0) recoverySince = fixTime;
            recoverySamples++;
            // Reacquiring needs two matching fixes, and after a coarse fix they must also span 2
            // s.
            if (recoverySamples < 2
                    || (coarseRecovery && fixTime - recoverySince < 2000)) {
                return snapshot(null);
            }
        }
        recoverySamples = 0;
        recoverySince = -1;
        coarseRecovery = false;
        approximate = false;
        if (!initialized) {
            initialProgress = projection.along;
            initialized = true;
        }
        // Progress never moves backward, even when the match lies behind it.
        progress = Math.max(progress, projection.along);
        lastMatch = fixTime;
        matchedLatitude = latitude;
        matchedLongitude = longitude;
        state = State.TRACKING;
        wasTracking = true;
        GuardRoutePlan.Vertex last = plan.vertices.get(plan.vertices.size() - 1);
        // Arrival also requires travel of min(30, half the route) since the first match, so a 40 m
        // route needs 20 m; starting at the finish cannot count as arriving.
        boolean nearFinish = plan.lengthMeters - progress <= 12
                && accuracy <= 20 && projection.distance <= 8
                && GuardRoutePlan.distance(latitude, longitude, last.latitude,
                last.longitude) <= 10
                && progress - initialProgress >= Math.min(30, plan.lengthMeters * 0.5);
        if (nearFinish) {
            if (arrivalSince < 0) arrivalSince = fixTime;
            arrivalSamples++;
            // Needs two qualifying fixes at least 2.5 s apart.
            if (arrivalSamples >= 2 && fixTime - arrivalSince >= 2500) {
                state = State.ARRIVED;
                return snapshot(new Event(Type.ARRIVAL, null, 0));
            }
        } else {
            arrivalSince = -1;
            arrivalSamples = 0;
        }
        // RESUMED takes priority, so any cue due on this fix is announced on a later one.
        if (reacquiring) {
            return snapshot(new Event(Type.RESUMED, null, 0));
        }
        GuardRoutePlan.Cue cue = nextCue();
        if (cue == null) return snapshot(null);
        double cueDistance = Math.max(0, cue.distanceMeters - progress);
        // At 10 m/s the turn radius is 20 m and the advance radius 180 m; at 1 m/s they are 12 m
        // and 120 m.
        double turnRadius = Math.max(12, Math.min(35, speed * 2));
        double advanceRadius = Math.max(120, Math.min(500, speed * 18));
        if (cueDistance <= turnRadius + .25 && !turnSpoken.contains(cue.id)) {
            turnSpoken.add(cue.id);
            advanceSpoken.add(cue.id);
            return snapshot(new Event(Type.TURN, cue, cueDistance));
        }
        if (cueDistance <= advanceRadius + .25 && !advanceSpoken.contains(cue.id)) {
            advanceSpoken.add(cue.id);
            return snapshot(new Event(Type.ADVANCE, cue, cueDistance));
        }
        return snapshot(null);
    }

    /**
     * Returns the first cue in plan.cues order that is not FINISH, not a STRAIGHT within 5 m of
     * the start, and not more than 8 m behind progress.
     */
    private GuardRoutePlan.Cue nextCue() {
        for (GuardRoutePlan.Cue cue : plan.cues) {
            if ("FINISH".equals(cue.action)) continue;
            if (cue.distanceMeters < 5 && "STRAIGHT".equals(cue.action)) continue;
            if (cue.distanceMeters >= progress - 8) return cue;
        }
        return null;
    }

    private Snapshot snapshot(Event event) {
        GuardRoutePlan.Cue cue = state == State.TRACKING ? nextCue() : null;
        return new Snapshot(state, progress, Math.max(0, plan.lengthMeters - progress),
                cue, cue == null ? Double.NaN : Math.max(0, cue.distanceMeters - progress),
                event, approximate);
    }

    private Projection project(double latitude, double longitude, double minM,
                               double maxM, double speed, double bearing) {
        Projection best = null;
        // Projects to local flat meters around the fix with radius 6371000, shrinking longitude by
        // cos(latitude); the fix becomes the origin.
        double scaleX = Math.cos(Math.toRadians(latitude));
        for (int index = 0; index < plan.vertices.size() - 1; index++) {
            double start = plan.segmentStart(index);
            double length = plan.segmentLength(index);
            // Skips near-zero segments and any segment lying wholly outside the minM..maxM window.
            if (length < .01 || start + length < minM || start > maxM) continue;
            GuardRoutePlan.Vertex first = plan.vertices.get(index);
            GuardRoutePlan.Vertex second = plan.vertices.get(index + 1);
            // When moving at 2.5 m/s or more, skips segments heading over 80° off the bearing. A
            // segment at 350° against bearing 10° gives ((350-10+540)%360)-180 = -20, so 20°, and
            // the segment is kept.
            if (speed >= 2.5 && Double.isFinite(bearing)
                    && Math.abs(((GuardRoutePlan.bearing(first, second) - bearing + 540) % 360)
                    - 180) > 80) continue;
            double ax = Math.toRadians(longitudeDelta(first.longitude, longitude))
                    * 6371000 * scaleX;
            double ay = Math.toRadians(first.latitude - latitude) * 6371000;
            double bx = Math.toRadians(longitudeDelta(second.longitude, longitude))
                    * 6371000 * scaleX;
            double by = Math.toRadians(second.latitude - latitude) * 6371000;
            double dx = bx - ax;
            double dy = by - ay;
            double denom = dx * dx + dy * dy;
            if (denom < .01) continue;
            // With the fix at the origin, -(a·d)/|d|² is the parameter of the closest point on
            // a→b, clamped to the segment ends.
            double ratio = Math.max(0, Math.min(1, -(ax * dx + ay * dy) / denom));
            double along = start + length * ratio;
            if (along < minM || along > maxM) continue;
            double x = ax + ratio * dx;
            double y = ay + ratio * dy;
            double distance = Math.hypot(x, y);
            // Each meter behind progress costs ten times more than a meter ahead, so 100 m ahead
            // adds 0.5 and 100 m behind adds 5.
            double score = distance + Math.max(0, along - progress) * .005
                    + Math.max(0, progress - along) * .05;
            if (best == null || score < best.score) {
                best = new Projection(along, distance, score);
            }
        }
        return best;
    }

    /**
     * Wraps the longitude difference into -180..180, so 179 against -179 gives -2 rather than 358.
     */
    private static double longitudeDelta(double value, double reference) {
        return ((value - reference + 540) % 360) - 180;
    }
}
