/*
 * Keeps a single in-app navigation session: a route plan, its tracker, its voice and its geometry,
 * fed by location service states through update. Each update picks a fresh fix, advances the
 * tracker and speaks its event. When the tracker reports off-route, update starts a reroute
 * request, subject to throttling and backoff. A result replaces the plan and tracker only if its
 * generation and destination still match and the current fix tracks on the new plan. The chosen
 * destination is persisted so it can be resumed after a non-official stop; an official stop or
 * arrival clears it.
 */
package il.dorreren;

import android.content.Context;
import android.os.SystemClock;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;

import java.util.List;

/** Process-wide owner of the route session. */
final class GuardNavigation {
    /**
     * Supplies the millisecond timestamps that are compared against fix.elapsedMs; the production
     * clock is elapsedRealtime.
     */
    interface Clock { long now(); }
    interface Callback {
        void ready(Polyline path, GuardRoutePlan plan, double meters, double seconds);
        void failed(String code);
    }
    /**
     * One reroute attempt: start is called once, cancel may follow, and results arrive through the
     * Callback given to the factory.
     */
    interface Request { void start(GuardRouteController.Destination target, LocationGuard.Fix fix); void cancel(); }
    interface RequestFactory { Request create(Callback callback); }

    /**
     * Minimum gap between request starts; beginRequest sets nextRequestAt, which update checks but
     * recalculate does not.
     */
    private static final long MIN_REQUEST_INTERVAL = 10_000L;
    /**
     * trackingFix discards fixes older than this by the clock.
     */
    private static final long MAX_FIX_AGE = 15_000L;
    private static final long OFF_ROUTE_SPEECH_INTERVAL = 30_000L;
    /**
     * Created lazily by get; the static entry points do nothing until it exists.
     */
    private static GuardNavigation instance;

    private final Context context;
    private final Clock clock;
    private final GuardNavigationDestinationStore destinationStore;
    private final RequestFactory requests;
    private GuardRouteVoice voice;
    private GuardRouteTracker tracker;
    private GuardRouteTracker.Snapshot snapshot;
    private GuardRoutePlan plan;
    private Polyline geometry;
    private double distance;
    private double duration;
    /**
     * Persisted destination that survives non-official stops, unlike destination, which exists
     * only while a session is active.
     */
    private GuardRouteController.Destination recoverableDestination;
    private GuardRouteController.Destination destination;
    private LocationGuardService.ViewState latestState;
    private Request request;
    /**
     * Bumped by every beginRequest and cancelRequest; a callback whose captured token differs is
     * ignored.
     */
    private long generation;
    /**
     * elapsedMs of the fix used by the last request, -1 for none; update never requests again with
     * the same or an older fix.
     */
    private long lastRequestedFix = -1L;
    private long nextRequestAt;
    private long lastOffRouteSpeech = -1L;
    private boolean rerouteWanted;
    /**
     * True when the reroute was armed by an off-route state rather than by recalculate.
     */
    private boolean automatic;
    /**
     * Capped at 3 by beginRequest; requestFailed uses it to choose the backoff.
     */
    private int attempts;
    private long retryAt;
    /**
     * Empty means no error; a non-empty value keeps update from arming a new automatic reroute.
     */
    private String rerouteError = "";

    private GuardNavigation(Context source) { this(source, null, () -> SystemClock.elapsedRealtime()); }
    /**
     * A null factory selects SdkRequest; every time value comes from the given clock.
     */
    GuardNavigation(Context source, RequestFactory factory, Clock source_clock) {
        context = source.getApplicationContext();
        clock = source_clock;
        destinationStore = new GuardNavigationDestinationStore(context);
        // Loads the saved destination up front so resumeDestination works before any session
        // starts.
        recoverableDestination = destinationStore.read();
        requests = factory == null ? c -> new SdkRequest(context, c) : factory;
    }

    /**
     * Only the first call constructs the instance; later calls ignore source.
     */
    static GuardNavigation get(Context source) {
        if (instance == null) instance = new GuardNavigation(source);
        return instance;
    }

    static void location(Context source, LocationGuardService.ViewState state) {
        GuardNavigation self = instance;
        if (self != null) self.update(state, self.clock.now());
    }

    /** Stop the current route without discarding an explicit user destination. */
    static void protectionStopped() {
        GuardNavigation self = instance;
        if (self != null) self.stopSession(false);
    }

    /** Clear the explicit destination a guard chose to forget. */
    static void forgetDestination(Context source) {
        GuardNavigation self = instance;
        if (self != null) {
            self.recoverableDestination = null;
            self.destinationStore.clear();
            return;
        }
        // With no instance, the store is cleared directly so that a later constructed instance
        // reads nothing.
        new GuardNavigationDestinationStore(source.getApplicationContext()).clear();
    }

    GuardRouteVoice voice() {
        // Hands currentSpeechEvent to the voice as its event check; the first callback does
        // nothing.
        if (voice == null) voice = new GuardRouteVoice(context, () -> { }, this::currentSpeechEvent);
        return voice;
    }

    /** Reverify a tactical voice cue against the newest service fix and tracker state. */
    private GuardRouteTracker.Event currentSpeechEvent(GuardRouteTracker.Event requested) {
        // A null return marks the requested cue as no longer valid.
        if (requested == null || tracker == null || snapshot == null) return null;
        long now = clock.now();
        LocationGuard.Fix fix = routingFix(now);
        switch (requested.type) {
            case ADVANCE:
            case TURN:
                // The cue must still be the tracker's next cue and must not yet have been passed.
                if (fix == null || snapshot.state != GuardRouteTracker.State.TRACKING
                        || requested.cue == null || snapshot.nextCue != requested.cue
                        || snapshot.progressMeters > requested.cue.distanceMeters) return null;
                // Recompute the remaining distance from the current progress.
                double current = Math.max(0, requested.cue.distanceMeters - snapshot.progressMeters);
                // Turn radius is twice the clamped speed, held within 12 to 35 m; for example, 10
                // m/s gives 20 m, so a cue 18 m ahead becomes TURN, while at speed 0 the radius is
                // 12 m.
                double close = Math.max(12, Math.min(35, speed(fix) * 2));
                GuardRouteTracker.Type type = current <= close + 0.25
                        ? GuardRouteTracker.Type.TURN : GuardRouteTracker.Type.ADVANCE;
                return new GuardRouteTracker.Event(type, requested.cue, current);
            case POSITION_UNAVAILABLE:
                return snapshot.state == GuardRouteTracker.State.WAITING && !snapshot.approximate ? requested : null;
            case POSITION_APPROXIMATE:
                return snapshot.state == GuardRouteTracker.State.WAITING && snapshot.approximate
                        && trackingFix(clock.now()) != null ? requested : null;
            case RESUMED:
                return fix != null && snapshot.state == GuardRouteTracker.State.TRACKING ? requested : null;
            case OFF_ROUTE:
                return fix != null && snapshot.state == GuardRouteTracker.State.OFF_ROUTE ? requested : null;
            case ARRIVAL:
                return fix != null && snapshot.state == GuardRouteTracker.State.ARRIVED ? requested : null;
            default:
                return null;
        }
    }

    /** A route session exists. */
    boolean active() { return tracker != null; }
    /** Saved destination to resume while no route session is active. */
    GuardRouteController.Destination resumeDestination() {
        return active() ? null : recoverableDestination;
    }
    GuardRouteTracker.Snapshot snapshot() { return snapshot; }
    /**
     * Compares the plan by identity, so only the controller that holds this session's exact plan
     * object matches.
     */
    boolean follows(GuardRouteController controller) { return active() && controller != null && controller.plan() == plan; }
    boolean recalculating() { return request != null; }
    String recalculationError() { return rerouteError; }

    boolean start(GuardRouteController controller) {
        if (controller == null || controller.status() != GuardRouteController.Status.READY || controller.plan() == null
                || !LocationGuardService.canLocate(context)) return false;
        // A non-official stop discards any previous session but keeps the saved destination.
        stopSession(false);
        destination = controller.destination();
        geometry = controller.geometry();
        plan = controller.plan();
        distance = controller.distanceMeters();
        duration = controller.durationSeconds();
        tracker = new GuardRouteTracker(plan);
        snapshot = tracker.snapshot();
        voice();
        if (!LocationGuardService.start(context)) {
            // An official stop, so the previously saved destination is also forgotten.
            stop();
            return false;
        }
        destinationStore.write(destination);
        // Read back, so the field holds the trimmed stored form, or null if write rejected the
        // destination.
        recoverableDestination = destinationStore.read();
        // Applies the service's current state at once rather than waiting for the next location
        // callback.
        update(LocationGuardService.snapshot(context), clock.now());
        return true;
    }

    void restore(GuardRouteController controller) {
        // Pushes the session into a controller that is showing a different plan, leaving a
        // matching one untouched.
        if (active() && controller != null && !follows(controller)) {
            controller.restore(destination, geometry, plan, distance, duration);
        }
    }

    void stop() { stopSession(true); }

    /**
     * When official is true the stored destination is also cleared; otherwise it stays available
     * for resumeDestination.
     */
    private void stopSession(boolean official) {
        cancelRequest();
        clearReroute();
        tracker = null;
        snapshot = null;
        plan = null;
        geometry = null;
        destination = null;
        latestState = null;
        lastRequestedFix = -1L;
        nextRequestAt = 0L;
        lastOffRouteSpeech = -1L;
        if (voice != null) voice.stop();
        if (official) {
            recoverableDestination = null;
            destinationStore.clear();
        }
    }

    /** Explicit retry ignores deadlines but never an already running request. */
    boolean recalculate() {
        // Fails when no session exists, a request is already running, or no routing-grade fix is
        // available.
        if (!active() || request != null) return false;
        long now = clock.now();
        LocationGuard.Fix fix = routingFix(now);
        if (fix == null) return false;
        // Resets attempts so backoff restarts, and clears automatic so the request continues even
        // while the tracker is tracking.
        clearReroute();
        rerouteWanted = true;
        automatic = false;
        beginRequest(fix, now);
        return true;
    }

    /** Apply the latest location state and start a reroute request once the tracker state allows it. */
    void update(LocationGuardService.ViewState state, long now) {
        if (tracker == null) return;
        latestState = state;
        LocationGuard.Fix fix = trackingFix(now);
        // With no usable fix the tracker is still updated, with NaN coordinates and elapsed -1, so
        // the snapshot is refreshed on every call.
        snapshot = fix == null
                ? tracker.update(Double.NaN, Double.NaN, Double.NaN, 0, Double.NaN, -1L, now)
                : tracker.update(fix.latitude, fix.longitude, fix.accuracy, fix.speed, fix.bearing, fix.elapsedMs, now);
        // The stricter fix (50 m, not approximate) used to start reroutes.
        LocationGuard.Fix motion = routingFix(now);
        if (snapshot.state == GuardRouteTracker.State.ARRIVED && recoverableDestination != null) {
            // Route completion, unlike a service stop, forgets the saved destination.
            recoverableDestination = null;
            destinationStore.clear();
        }
        // Back on route or arrived: automatic reroutes are dropped, explicit ones are dropped only
        // on arrival, and while tracking the error state is cleared only when nothing is pending.
        if (snapshot.state == GuardRouteTracker.State.ARRIVED
                || snapshot.state == GuardRouteTracker.State.TRACKING) {
            if (automatic) {
                cancelRequest();
                clearReroute();
            } else if (snapshot.state == GuardRouteTracker.State.ARRIVED) {
                cancelRequest();
                clearReroute();
            } else if (!rerouteWanted && request == null) {
                clearReroute();
            }
        }
        if (snapshot.event != null) {
            if (snapshot.event.type != GuardRouteTracker.Type.OFF_ROUTE) {
                voice().speak(snapshot.event);
            } else if (lastOffRouteSpeech < 0 || now - lastOffRouteSpeech >= OFF_ROUTE_SPEECH_INTERVAL) {
                lastOffRouteSpeech = now;
                voice().speak(snapshot.event);
            }
        }
        // Arms an automatic reroute once per off-route episode; after a "forbidden" failure
        // rerouteWanted is false but the error is non-empty, so nothing re-arms until tracking
        // clears it.
        if (snapshot.state == GuardRouteTracker.State.OFF_ROUTE && !rerouteWanted && rerouteError.isEmpty()) {
            rerouteWanted = true;
            automatic = true;
            attempts = 0;
            retryAt = 0L;
        }
        // Waits for no pending request, the backoff deadline, the 10 s spacing, and a fix newer
        // than the last one requested.
        if (!rerouteWanted || request != null || now < retryAt || now < nextRequestAt
                || motion == null || motion.elapsedMs <= lastRequestedFix) return;
        // An automatic reroute waits while the tracker is in any state other than off-route, such
        // as waiting.
        if (automatic && snapshot.state != GuardRouteTracker.State.OFF_ROUTE) return;
        beginRequest(motion, now);
    }

    private LocationGuard.Fix routingFix(long now) {
        LocationGuard.Fix fix = trackingFix(now);
        // The negated comparison also rejects a NaN accuracy.
        if (fix == null || !(fix.accuracy <= 50f)
                || snapshot != null && snapshot.approximate) return null;
        return fix;
    }

    private LocationGuard.Fix trackingFix(long now) {
        if (latestState == null) return null;
        LocationGuard.Fix fix = GuardMapPosition.select(latestState.running, latestState.result, now);
        // Requires accuracy within 150 m, no future timestamp, and an age of at most 15 s; for
        // example, now 100000 with elapsed 84000 is 16000 old and is rejected.
        if (fix == null || !(fix.accuracy <= 150f) || fix.elapsedMs < 0
                || now < fix.elapsedMs || now - fix.elapsedMs > MAX_FIX_AGE) return null;
        return fix;
    }

    private void beginRequest(LocationGuard.Fix fix, long now) {
        // Token and target are captured so the callbacks can detect a superseded request or a
        // changed destination.
        final long token = ++generation;
        final GuardRouteController.Destination target = destination;
        attempts = Math.min(3, attempts + 1);
        lastRequestedFix = fix.elapsedMs;
        nextRequestAt = now + MIN_REQUEST_INTERVAL;
        rerouteError = "";
        try {
            request = requests.create(new Callback() {
                @Override public void ready(Polyline path, GuardRoutePlan value, double meters, double seconds) {
                    if (!current(token, target)) return;
                    replace(token, target, fix, path, value, meters, seconds);
                }
                @Override public void failed(String code) {
                    if (current(token, target)) requestFailed(code, clock.now());
                }
            });
            // A factory returning null counts as a failed attempt.
            if (request == null) requestFailed("unknown", now);
            else request.start(target, fix);
        } catch (RuntimeException | LinkageError ignored) {
            // If start failed the request synchronously, requestFailed already bumped generation,
            // so the token check avoids recording a second failure.
            if (token == generation) requestFailed("unknown", clock.now());
        }
    }

    private boolean current(long token, GuardRouteController.Destination target) {
        // The destination is compared by identity, so a new session with an equal destination
        // still invalidates older callbacks.
        return active() && request != null && generation == token && destination == target;
    }

    private void replace(long token, GuardRouteController.Destination target, LocationGuard.Fix source,
            Polyline nextGeometry, GuardRoutePlan nextPlan, double nextDistance, double nextDuration) {
        if (!current(token, target)) return;
        long now = clock.now();
        LocationGuard.Fix current = routingFix(now);
        // The result is rejected if no routing-grade fix exists now or the current fix is older
        // than the one the request used.
        if (current == null || current.elapsedMs < source.elapsedMs) {
            requestFailed("location", now);
            return;
        }
        if (!validReplacement(nextGeometry, nextPlan, nextDistance, nextDuration)) {
            requestFailed("route_unavailable", now);
            return;
        }
        // Off-route tolerance for the new tracker: with age 5 s, speed 10 m/s, 40 m moved and 10 m
        // accuracy, max(85, 52) + 20 = 105, clamped to 90..3000 m.
        double age = Math.max(0, Math.min(40, (current.elapsedMs - source.elapsedMs) / 1000.0));
        double movement = GuardRoutePlan.distance(
                source.latitude, source.longitude, current.latitude, current.longitude);
        double fastest = Math.max(speed(source), speed(current));
        double tolerance = Math.min(3_000, Math.max(90,
                Math.max(fastest * age * 1.7, movement * 1.3) + current.accuracy * 2));
        GuardRouteTracker replacement = new GuardRouteTracker(nextPlan, tolerance);
        GuardRouteTracker.Snapshot sample = replacement.update(current.latitude, current.longitude,
                current.accuracy, current.speed, current.bearing, current.elapsedMs, now);
        // A new route that does not track from the current position is treated as a location
        // failure.
        if (sample.state != GuardRouteTracker.State.TRACKING) {
            requestFailed("location", now);
            return;
        }

        // Cancelling bumps generation, so any late callback from this request is ignored.
        cancelRequest();
        clearReroute();
        geometry = nextGeometry;
        plan = nextPlan;
        distance = nextDistance;
        duration = nextDuration;
        tracker = replacement;
        snapshot = sample;
        // Stops speech from the old plan before announcing the new tracker's event.
        voice().stop();
        if (snapshot.event != null) voice().speak(snapshot.event);
    }

    private static double speed(LocationGuard.Fix fix) {
        // Non-finite or negative speeds count as 0, and speeds are capped at 70 m/s.
        return Float.isFinite(fix.speed) && fix.speed >= 0 ? Math.min(70, fix.speed) : 0;
    }

    private static boolean validReplacement(Polyline path, GuardRoutePlan nextPlan,
            double nextDistance, double nextDuration) {
        if (path == null || nextPlan == null || !Double.isFinite(nextDistance)
                || nextDistance < 0 || !Double.isFinite(nextDuration) || nextDuration < 0) return false;
        List<Point> points = path.getPoints();
        // Geometry and plan vertices must match one-to-one within 1e-7 degrees.
        if (points.size() != nextPlan.vertices.size()) return false;
        for (int i = 0; i < points.size(); i++) {
            Point point = points.get(i);
            GuardRoutePlan.Vertex vertex = nextPlan.vertices.get(i);
            if (point == null || !GuardRoutePlan.valid(point.getLatitude(), point.getLongitude())
                    || Math.abs(point.getLatitude() - vertex.latitude) > 1e-7
                    || Math.abs(point.getLongitude() - vertex.longitude) > 1e-7) return false;
        }
        return true;
    }

    private void requestFailed(String code, long now) {
        cancelRequest();
        rerouteError = code != null ? code : "unknown";
        // Only "forbidden" ends retrying; any other code leaves update to retry once retryAt
        // passes.
        rerouteWanted = !"forbidden".equals(rerouteError);
        // Attempts 1, 2 and 3 wait 10 s, 20 s and 60 s.
        int wait = attempts <= 1 ? 10_000 : attempts == 2 ? 20_000 : 60_000;
        retryAt = now + wait;
    }

    private void cancelRequest() {
        // Generation is bumped even with no request, so callbacks already captured become stale.
        generation++;
        Request current = request;
        request = null;
        if (current != null) {
            // Cancel failures are swallowed so the stop and replace paths still finish.
            try { current.cancel(); } catch (RuntimeException | LinkageError ignored) { }
        }
    }

    private void clearReroute() {
        rerouteWanted = false;
        automatic = false;
        attempts = 0;
        retryAt = 0L;
        rerouteError = "";
    }

    String instruction() {
        if (snapshot == null) return "";
        // The waiting text takes priority over any reroute status.
        if (snapshot.state == GuardRouteTracker.State.WAITING) {
            LocationGuard.Fix fix = trackingFix(clock.now());
            // For example, an accuracy of 37.6 m fills the placeholder with "38".
            if (snapshot.approximate && fix != null) return GuardText.t("navigation_approximate")
                    .replace("%s", Long.toString(Math.round(fix.accuracy)));
            return GuardText.t("navigation_waiting");
        }
        if (request != null) return GuardText.t("navigation_recalculating");
        if (rerouteWanted && !rerouteError.isEmpty()) return GuardText.t("navigation_retrying");
        if (!rerouteError.isEmpty() && snapshot.state == GuardRouteTracker.State.OFF_ROUTE) {
            return GuardText.t("navigation_recalculation_failed");
        }
        switch (snapshot.state) {
            case OFF_ROUTE: return GuardText.t("navigation_off_route");
            case ARRIVED: return GuardText.t("navigation_arrived");
            default:
                if (snapshot.nextCue == null) return GuardText.t("navigation_follow");
                // Show the same text the voice would speak for the next cue.
                GuardRouteTracker.Event display = new GuardRouteTracker.Event(GuardRouteTracker.Type.ADVANCE,
                        snapshot.nextCue, snapshot.distanceToCue);
                String speechText = GuardRouteSpeech.text(display, voice().language());
                return speechText.isEmpty() ? GuardText.t("navigation_follow") : speechText;
        }
    }

    /**
     * Production Request that drives a private GuardRouteController and forwards its READY or
     * ERROR status to the callback.
     */
    private static final class SdkRequest implements Request {
        private final Context context;
        private final Callback callback;
        private final GuardRouteController controller;
        private boolean sdkHeld;

        SdkRequest(Context context, Callback callback) {
            this.context = context;
            this.callback = callback;
            controller = new GuardRouteController(context, this::changed);
        }

        @Override public void start(GuardRouteController.Destination target, LocationGuard.Fix fix) {
            // sdkHeld pairs this retain with exactly one release in cancel, even when start was
            // never called.
            GuardYandexMap.retainSdk(context);
            sdkHeld = true;
            // A bearing is passed only at 2.5 m/s or more.
            Float bearing = fix.speed >= 2.5f && Float.isFinite(fix.bearing) ? fix.bearing : null;
            controller.choose(target, new com.yandex.mapkit.geometry.Point(
                    fix.latitude, fix.longitude), bearing);
        }

        /**
         * Statuses other than READY and ERROR are not reported.
         */
        private void changed() {
            if (controller.status() == GuardRouteController.Status.READY) {
                callback.ready(controller.geometry(), controller.plan(),
                        controller.distanceMeters(), controller.durationSeconds());
            } else if (controller.status() == GuardRouteController.Status.ERROR) {
                callback.failed(controller.errorCode());
            }
        }

        @Override public void cancel() {
            // The SDK is released even if destroy throws.
            try { controller.destroy(); }
            finally {
                if (sdkHeld) {
                    sdkHeld = false;
                    GuardYandexMap.releaseSdk();
                }
            }
        }
    }
}
