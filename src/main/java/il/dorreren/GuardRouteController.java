/*
 * Runs a two-step driving flow on the main thread. search turns text into up to eight Destinations
 * through the MapKit search manager, and choose asks the MapKit driving router for one route to a
 * chosen Destination. That route yields a Polyline, a GuardRoutePlan of vertices and turn cues, a
 * distance and a duration. Every state change sets status and errorCode and then calls the
 * listener's changed. Each new request, cancel, clear, failure or timeout bumps a generation
 * counter and cancels open sessions, and callbacks carry the token they began with, so late
 * answers from older requests are dropped. restore reinstates a saved route without any network
 * call.
 */
package il.dorreren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.GeoObject;
import com.yandex.mapkit.GeoObjectCollection;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.RequestPoint;
import com.yandex.mapkit.RequestPointType;
import com.yandex.mapkit.directions.DirectionsFactory;
import com.yandex.mapkit.directions.driving.ActionMetadata;
import com.yandex.mapkit.directions.driving.Annotation;
import com.yandex.mapkit.directions.driving.DrivingOptions;
import com.yandex.mapkit.directions.driving.DrivingRoute;
import com.yandex.mapkit.directions.driving.DrivingRouter;
import com.yandex.mapkit.directions.driving.DrivingRouterType;
import com.yandex.mapkit.directions.driving.DrivingSection;
import com.yandex.mapkit.directions.driving.DrivingSession;
import com.yandex.mapkit.directions.driving.VehicleOptions;
import com.yandex.mapkit.directions.driving.VehicleType;
import com.yandex.mapkit.directions.driving.Weight;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.geometry.PolylinePosition;
import com.yandex.mapkit.search.Response;
import com.yandex.mapkit.search.SearchFactory;
import com.yandex.mapkit.search.SearchManager;
import com.yandex.mapkit.search.SearchManagerType;
import com.yandex.mapkit.search.SearchOptions;
import com.yandex.mapkit.search.SearchType;
import com.yandex.mapkit.search.Session;
import com.yandex.runtime.network.ForbiddenError;
import com.yandex.runtime.network.NetworkError;
import com.yandex.runtime.network.NotFoundError;
import com.yandex.runtime.network.UnauthorizedError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class GuardRouteController {
    enum Status { IDLE, SEARCHING, RESULTS, ROUTING, READY, ERROR }

    interface Listener { void changed(); }

    static final class Destination {
        final String name;
        final String address;
        final Point point;
        Destination(String name, String address, Point point) {
            this.name = name; this.address = address; this.point = point;
        }
    }

    private final Context context;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SearchManager searchManager;
    private DrivingRouter router;
    private Session searchSession;
    private DrivingSession drivingSession;
    private Session.SearchListener searchListener;
    private DrivingSession.DrivingRouteListener drivingListener;
    private Runnable timeout;
    /**
     * Incremented by invalidateRequests. Any callback or timeout whose captured token differs from
     * it does nothing.
     */
    private long generation;
    private boolean destroyed;

    private Status status = Status.IDLE;
    private String errorCode = "";
    private List<Destination> results = Collections.emptyList();
    private Destination destination;
    private Polyline geometry;
    private GuardRoutePlan plan;
    private double distanceMeters;
    private double durationSeconds;

    GuardRouteController(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    Status status() { return status; }
    String errorCode() { return errorCode; }
    List<Destination> results() { return results; }
    Destination destination() { return destination; }
    Polyline geometry() { return geometry; }
    GuardRoutePlan plan() { return plan; }
    double distanceMeters() { return distanceMeters; }
    double durationSeconds() { return durationSeconds; }

    /**
     * Silently ignored unless the route has at least two valid points, distance and duration are
     * finite and non-negative, and the plan has one vertex per route point, each matching within
     * 1e-7 degrees on both axes.
     */
    void restore(Destination chosen, Polyline route, GuardRoutePlan routePlan,
                 double distance, double duration) {
        if (destroyed || chosen == null || !valid(chosen.point) || route == null
                || route.getPoints().size() < 2 || routePlan == null
                || !Double.isFinite(distance) || distance < 0 || !Double.isFinite(duration)
                || duration < 0 || routePlan.vertices.size() != route.getPoints().size()) return;
        for (int i = 0; i < route.getPoints().size(); i++) {
            Point point = route.getPoints().get(i);
            GuardRoutePlan.Vertex vertex = routePlan.vertices.get(i);
            if (!valid(point) || Math.abs(point.getLatitude() - vertex.latitude) > 1e-7
                    || Math.abs(point.getLongitude() - vertex.longitude) > 1e-7) return;
        }
        // Abandons any search or route in flight so its answer cannot overwrite the restored
        // route.
        invalidateRequests();
        results = Collections.emptyList();
        destination = chosen;
        geometry = route;
        plan = routePlan;
        distanceMeters = distance;
        durationSeconds = duration;
        status = Status.READY;
        errorCode = "";
        notifyChanged();
    }

    /**
     * Discards the previous route and results before validating, so even a rejected query leaves
     * nothing behind.
     */
    void search(String query, Point center) {
        if (destroyed) return;
        invalidateRequests();
        resetRoute();
        results = Collections.emptyList();
        String text = query == null ? "" : query.trim();
        // A query shorter than two characters after trimming, such as " a ", fails as not_found
        // without a network call.
        if (text.length() < 2) { fail("not_found"); return; }
        if (!GuardYandexMap.configured()) { fail("forbidden"); return; }
        // Taken after invalidateRequests, so only this search's callbacks and timeout match the
        // current generation.
        long token = generation;
        try {
            initialize();
            SearchOptions options = new SearchOptions()
                    .setSearchTypes(SearchType.GEO.value | SearchType.BIZ.value)
                    .setResultPageSize(8);
            Geometry searchGeometry;
            // With a valid center the search is anchored at that point. Otherwise it covers
            // latitudes -85 to 85 and every longitude.
            if (valid(center)) {
                options.setUserPosition(center);
                searchGeometry = Geometry.fromPoint(center);
            } else {
                searchGeometry = Geometry.fromBoundingBox(new BoundingBox(
                        new Point(-85, -180), new Point(85, 180)));
            }
            status = Status.SEARCHING;
            errorCode = "";
            notifyChanged();
            searchListener = new Session.SearchListener() {
                @Override public void onSearchResponse(Response response) {
                    deliver(token, () -> searchComplete(response));
                }
                @Override public void onSearchError(com.yandex.runtime.Error error) {
                    deliver(token, () -> fail(errorCode(error, false)));
                }
            };
            // If no answer arrives within 30 seconds, the timeout invalidates the search and fails
            // it with timeout.
            armTimeout(token, 30_000L);
            searchSession = searchManager.submit(text, searchGeometry, options, searchListener);
        } catch (RuntimeException | LinkageError e) {
            fail("unknown");
        }
    }

    /**
     * Keeps the search results, so cancelling while routing returns to RESULTS. The destination is
     * stored before the origin check, so a location failure still leaves it set.
     */
    void choose(Destination chosen, Point origin, Float azimuth) {
        if (destroyed) return;
        invalidateRequests();
        resetRoute();
        if (chosen == null || !valid(chosen.point)) { fail("not_found"); return; }
        destination = chosen;
        if (!valid(origin)) { fail("location"); return; }
        if (!GuardYandexMap.configured()) { fail("forbidden"); return; }
        long token = generation;
        try {
            initialize();
            DrivingOptions options = new DrivingOptions().setRoutesCount(1);
            if (azimuth != null && Float.isFinite(azimuth)) {
                // Folds any finite heading into the range 0 to 360. For example, -30 gives -30 %
                // 360 = -30, then (-30 + 360) % 360 = 330, and 725 gives 5.
                options.setInitialAzimuth((double) ((azimuth % 360f + 360f) % 360f));
            }
            VehicleOptions vehicle = new VehicleOptions().setVehicleType(VehicleType.DEFAULT);
            // Origin first, then destination, both as plain waypoints.
            List<RequestPoint> points = Arrays.asList(
                    new RequestPoint(origin, RequestPointType.WAYPOINT, null, null, null),
                    new RequestPoint(chosen.point, RequestPointType.WAYPOINT, null, null, null));
            status = Status.ROUTING;
            errorCode = "";
            notifyChanged();
            drivingListener = new DrivingSession.DrivingRouteListener() {
                @Override public void onDrivingRoutes(List<DrivingRoute> routes) {
                    deliver(token, () -> routeComplete(routes));
                }
                @Override public void onDrivingRoutesError(com.yandex.runtime.Error error) {
                    deliver(token, () -> fail(errorCode(error, true)));
                }
            };
            armTimeout(token, 35_000L);
            drivingSession = router.requestRoutes(points, options, vehicle, drivingListener);
        } catch (RuntimeException | LinkageError e) {
            fail("unknown");
        }
    }

    /**
     * Builds the search manager and router once, on first use, after GuardYandexMap.prepare and
     * MapKitFactory.initialize.
     */
    private void initialize() {
        if (searchManager != null && router != null) return;
        GuardYandexMap.prepare();
        MapKitFactory.initialize(context);
        searchManager = SearchFactory.getInstance().createSearchManager(SearchManagerType.ONLINE);
        router = DirectionsFactory.getInstance().createDrivingRouter(DrivingRouterType.ONLINE);
    }

    /**
     * Each object contributes the first valid point among its geometries and is labelled by its
     * name, or by its description when the name is blank. Objects with no point, or with neither
     * text, are skipped, and mapping stops at eight.
     */
    private void searchComplete(Response response) {
        stopTimeout();
        searchSession = null;
        searchListener = null;
        List<Destination> mapped = new ArrayList<>();
        if (response != null && response.getCollection() != null) {
            for (GeoObjectCollection.Item child : response.getCollection().getChildren()) {
                GeoObject object = child.getObj();
                if (object == null) continue;
                Point point = null;
                for (Geometry part : object.getGeometry()) {
                    if (valid(part.getPoint())) { point = part.getPoint(); break; }
                }
                if (point == null) continue;
                String name = object.getName() == null ? "" : object.getName().trim();
                String address = object.getDescriptionText() == null
                        ? "" : object.getDescriptionText().trim();
                if (name.isEmpty() && address.isEmpty()) continue;
                mapped.add(new Destination(name.isEmpty() ? address : name, address, point));
                if (mapped.size() == 8) break;
            }
        }
        results = Collections.unmodifiableList(mapped);
        if (mapped.isEmpty()) { fail("not_found"); return; }
        status = Status.RESULTS;
        errorCode = "";
        notifyChanged();
    }

    private void routeComplete(List<DrivingRoute> routes) {
        stopTimeout();
        drivingSession = null;
        drivingListener = null;
        // Only the first route is read, matching the single route requested in choose.
        if (routes == null || routes.isEmpty()) { fail("route_unavailable"); return; }
        DrivingRoute route = routes.get(0);
        Polyline line = route.getGeometry();
        if (line == null || line.getPoints().size() < 2) { fail("route_unavailable"); return; }
        for (Point point : line.getPoints()) {
            if (!valid(point)) { fail("route_unavailable"); return; }
        }
        Weight weight = route.getMetadata().getWeight();
        double distance = weight.getDistance().getValue();
        // Duration uses the traffic-adjusted time.
        double duration = weight.getTimeWithTraffic().getValue();
        if (!Double.isFinite(distance) || distance < 0 || !Double.isFinite(duration)
                || duration < 0) { fail("route_unavailable"); return; }
        geometry = line;
        // A plan that cannot be built leaves plan null, but the route still becomes READY with its
        // geometry, distance and duration.
        try {
            plan = routePlan(route, line);
        } catch (IllegalArgumentException malformedRoute) {
            plan = null;
        }
        distanceMeters = distance;
        durationSeconds = duration;
        status = Status.READY;
        errorCode = "";
        notifyChanged();
    }

    /**
     * First builds a cue-free plan only to convert each section's begin position into a distance
     * along the line through distanceAt. Sections lacking metadata, geometry, an action or a
     * usable begin index are skipped, and each cue keeps its section index i.
     */
    private static GuardRoutePlan routePlan(DrivingRoute route, Polyline line) {
        List<GuardRoutePlan.Vertex> vertices = new ArrayList<>();
        for (Point point : line.getPoints()) {
            vertices.add(new GuardRoutePlan.Vertex(point.getLatitude(), point.getLongitude()));
        }
        GuardRoutePlan plan = new GuardRoutePlan(vertices, Collections.emptyList());
        List<GuardRoutePlan.Cue> cues = new ArrayList<>();
        List<DrivingSection> sections = route.getSections();
        if (sections != null) {
            for (int i = 0; i < sections.size(); i++) {
                DrivingSection section = sections.get(i);
                if (section == null || section.getMetadata() == null
                        || section.getGeometry() == null) continue;
                Annotation annotation = section.getMetadata().getAnnotation();
                if (annotation == null || annotation.getAction() == null
                        || section.getGeometry().getBegin() == null) continue;
                PolylinePosition begin = section.getGeometry().getBegin();
                double distance;
                try {
                    distance = plan.distanceAt(begin.getSegmentIndex(), begin.getSegmentPosition());
                } catch (IllegalArgumentException malformedSectionIndex) {
                    continue;
                }
                ActionMetadata action = annotation.getActionMetadata();
                // 0 unless the action carries roundabout exit metadata.
                int exitNumber = action == null || action.getLeaveRoundaboutMetadata() == null
                        ? 0 : action.getLeaveRoundaboutMetadata().getExitNumber();
                cues.add(new GuardRoutePlan.Cue(i, annotation.getAction().name(),
                        annotation.getToponym(), annotation.getDescriptionText(), exitNumber, distance));
            }
        }
        return new GuardRoutePlan(vertices, cues);
    }

    /**
     * The wrapped action runs only while the controller is alive and the token is current. It runs
     * inline on the main thread or is posted there from other threads, and a RuntimeException
     * inside becomes an unknown failure.
     */
    private void deliver(long token, Runnable action) {
        Runnable guarded = () -> {
            if (destroyed || token != generation) return;
            try {
                action.run();
            } catch (RuntimeException faulty) {
                fail("unknown");
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) guarded.run();
        else handler.post(guarded);
    }

    /**
     * Overwrites the field without removing an older timeout. Both callers reach here after
     * invalidateRequests, which has already stopped it.
     */
    private void armTimeout(long token, long delay) {
        timeout = () -> {
            if (destroyed || token != generation) return;
            invalidateRequests();
            fail("timeout");
        };
        handler.postDelayed(timeout, delay);
    }

    private void stopTimeout() {
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
    }

    /**
     * The generation is bumped before cancelling, so any callback the cancellation triggers is
     * already stale. Cancel exceptions are swallowed so clearing always completes.
     */
    private void invalidateRequests() {
        generation++;
        stopTimeout();
        Session activeSearch = searchSession;
        DrivingSession activeRoute = drivingSession;
        searchSession = null;
        drivingSession = null;
        searchListener = null;
        drivingListener = null;
        if (activeSearch != null) {
            try { activeSearch.cancel(); } catch (RuntimeException ignored) {}
        }
        if (activeRoute != null) {
            try { activeRoute.cancel(); } catch (RuntimeException ignored) {}
        }
    }

    private void resetRoute() {
        destination = null;
        geometry = null;
        plan = null;
        distanceMeters = 0;
        durationSeconds = 0;
    }

    /**
     * Invalidating first stops the timeout and makes every outstanding callback of the failed
     * request stale.
     */
    private void fail(String code) {
        invalidateRequests();
        status = Status.ERROR;
        errorCode = code;
        notifyChanged();
    }

    private void notifyChanged() {
        if (!destroyed && listener != null) listener.changed();
    }

    /**
     * Auth errors map to forbidden, and not-found maps to route_unavailable for routing or
     * not_found for search.
     */
    private static String errorCode(com.yandex.runtime.Error error, boolean routing) {
        if (error instanceof ForbiddenError || error instanceof UnauthorizedError) return "forbidden";
        if (error instanceof NetworkError) return "network";
        if (error instanceof NotFoundError) return routing ? "route_unavailable" : "not_found";
        return "unknown";
    }

    /**
     * Rejects null, NaN or infinite coordinates, latitudes beyond ±90 and longitudes beyond ±180.
     */
    private static boolean valid(Point point) {
        return point != null
                && Double.isFinite(point.getLatitude())
                && Double.isFinite(point.getLongitude())
                && Math.abs(point.getLatitude()) <= 90.0
                && Math.abs(point.getLongitude()) <= 180.0;
    }

    /**
     * Falls back to the furthest state still held: READY while a route geometry remains, RESULTS
     * while results remain, otherwise IDLE.
     */
    void cancel() {
        if (destroyed) return;
        invalidateRequests();
        status = geometry != null ? Status.READY : !results.isEmpty() ? Status.RESULTS : Status.IDLE;
        errorCode = "";
        notifyChanged();
    }

    void clear() {
        if (destroyed) return;
        invalidateRequests();
        resetRoute();
        results = Collections.emptyList();
        status = Status.IDLE;
        errorCode = "";
        notifyChanged();
    }

    /**
     * Marks the controller destroyed first so deliver, timeouts and notifyChanged stop acting. It
     * sends no final notification and removes every callback posted on this handler.
     */
    void destroy() {
        if (destroyed) return;
        destroyed = true;
        invalidateRequests();
        resetRoute();
        results = Collections.emptyList();
        searchManager = null;
        router = null;
        handler.removeCallbacksAndMessages(null);
    }
}
