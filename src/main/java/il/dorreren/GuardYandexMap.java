/*
 * Wraps a MapKit map view for a location screen. The constructor puts the view inside a
 * touch-tracking frame, sets a dark 3D camera, and adds one accuracy circle, one position
 * placemark and a collection for route objects. Callers feed location fixes through position and
 * follow, draw routes with showRoute and fitRoute, and drive the lifecycle with active and
 * destroy. MapKit start and stop are reference-counted across instances, and load progress reaches
 * Events through a 20-second timeout that the loaded listener cancels.
 */
package il.dorreren;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.ScreenRect;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.logo.Alignment;
import com.yandex.mapkit.logo.HorizontalAlignment;
import com.yandex.mapkit.logo.VerticalAlignment;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapLoadedListener;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.map.RotationType;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import java.lang.ref.WeakReference;

final class GuardYandexMap {
    private static final String MAP_KEY = "YOUR_MAPKIT_API_KEY";
    static final String MAP_LOCALE = "he_IL";

    static final float DEFAULT_TILT = 45f;
    /**
     * Set once prepare has passed the key and locale to MapKitFactory, so later calls skip them.
     */
    private static boolean prepared;
    /**
     * Number of instances holding MapKit started: only the first retain calls onStart and only the
     * last release calls onStop.
     */
    private static int activeSdkClients;

    /**
     * loading(true) comes from the timeout when the map has not loaded in time, and loading(false)
     * comes from retry when a new attempt begins; camera reports whether a move came from the
     * user, plus the current azimuth.
     */
    interface Events {
        void loading(boolean active);
        void loaded();
        void camera(boolean interacted, float azimuth);
    }

    final MapView view;
    final Map map;
    final GuardMapTouchFrame container;
    private final CircleMapObject accuracy;
    private final PlacemarkMapObject marker;
    private final MapObjectCollection routeObjects;
    private final ImageProvider gpsIcon;
    private final ImageProvider networkIcon;
    private final ImageProvider gpsArrow;
    private final ImageProvider networkArrow;
    private final ImageProvider destinationIcon;
    private final Events events;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout;
    private final CameraListener cameraListener;
    private final MapLoadedListener loadedListener;
    /**
     * The map receives the listeners only through these weak references, so the strong fields
     * above keep the lambdas reachable; without them they could be garbage-collected and callbacks
     * would stop.
     */
    private final WeakReference<CameraListener> cameraRef;
    private final WeakReference<MapLoadedListener> loadedRef;
    private boolean loaded;
    private boolean started;
    private boolean destroyed;
    /**
     * -1 matches none of the kinds 0 to 3, so the first fix always sets an icon.
     */
    private int iconKind = -1;

    GuardYandexMap(Context context, Events events) {
        // Throws when the key is blank, so callers check configured() before constructing.
        if (!configured()) throw new IllegalStateException("MapKit key is not configured");
        this.events = events;
        prepare();
        MapKitFactory.initialize(context.getApplicationContext());
        view = (MapView) LayoutInflater.from(context)
                .inflate(R.layout.guard_yandex_map, null, false);
        map = view.getMapWindow().getMap();
        // Dark map theme.
        map.setNightModeEnabled(true);
        // The frame gets two callbacks: the first re-issues the current camera position, the
        // second reports a user interaction with the current azimuth.
        container = new GuardMapTouchFrame(context, () -> {
            if (!destroyed) map.move(map.getCameraPosition());
        }, () -> {
            if (!destroyed) events.camera(true, map.getCameraPosition().getAzimuth());
        });
        container.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        map.set2DMode(false);
        map.setAwesomeModelsEnabled(true);
        map.setTiltGesturesEnabled(true);
        map.getLogo().setAlignment(new Alignment(
                HorizontalAlignment.LEFT, VerticalAlignment.BOTTOM));
        // Start with a world view at zoom 1, north-up, until the first fix moves the camera.
        map.move(new CameraPosition(new Point(20.0, 0.0), 1f, 0f, DEFAULT_TILT));
        // Created once with zero radius and hidden; position() later sets its centre, radius and
        // colours.
        accuracy = map.getMapObjects().addCircle(
                new Circle(new Point(0.0, 0.0), 0f));
        accuracy.setStrokeWidth(1f);
        accuracy.setVisible(false);
        routeObjects = map.getMapObjects().addCollection();
        // Route objects draw at z 5 and the marker at z 10, so the position marker stays above the
        // route line.
        routeObjects.setZIndex(5f);
        destinationIcon = icon(context, GuardUi.AMBER, false);
        marker = map.getMapObjects().addPlacemark();
        marker.setZIndex(10f);
        marker.setVisible(false);
        gpsIcon = icon(context, GuardUi.BLUE, false);
        networkIcon = icon(context, GuardUi.AMBER, false);
        gpsArrow = icon(context, GuardUi.BLUE, true);
        networkArrow = icon(context, GuardUi.AMBER, true);
        // Only gesture-driven moves report interacted = true; moves made by follow, zoom or
        // fitRoute report false.
        cameraListener = (source, position, reason, finished) -> {
            if (!destroyed)
                events.camera(reason == CameraUpdateReason.GESTURES,
                        position.getAzimuth());
        };
        // Checks started and loaded again, so a post that runs after stop or after loading reports
        // nothing.
        timeout = () -> {
            if (!destroyed && started && !loaded) events.loading(true);
        };
        loadedListener = statistics -> {
            if (!destroyed) {
                loaded = true;
                handler.removeCallbacks(timeout);
                events.loaded();
            }
        };
        cameraRef = new WeakReference<>(cameraListener);
        loadedRef = new WeakReference<>(loadedListener);
        map.addCameraListener(cameraRef);
        map.setMapLoadedListener(loadedRef);
    }

    static boolean configured() {
        // True when the key has any non-whitespace character.
        return !MAP_KEY.trim().isEmpty();
    }

    /**
     * Synchronized so concurrent callers set the key and locale only once; the constructor and
     * retainSdk call it before initialize.
     */
    static synchronized void prepare() {
        if (!prepared && configured()) {
            MapKitFactory.setApiKey(MAP_KEY);
            MapKitFactory.setLocale(MAP_LOCALE);
            prepared = true;
        }
    }

    /**
     * Each call must be paired with releaseSdk; active() keeps the pair balanced through its
     * started flag.
     */
    static void retainSdk(Context context) {
        prepare();
        MapKitFactory.initialize(context.getApplicationContext());
        if (activeSdkClients == 0) MapKitFactory.getInstance().onStart();
        activeSdkClients++;
    }

    static void releaseSdk() {
        // An extra release while the count is already zero is ignored, so the count never goes
        // negative.
        if (activeSdkClients > 0 && --activeSdkClients == 0)
            MapKitFactory.getInstance().onStop();
    }

    private static ImageProvider icon(Context context, int color, boolean direction) {
        // Draws in a 36-unit square scaled to pixels; at density 2.0 the bitmap is 72 px and the
        // scale is 2.
        int px = Math.round(36 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float scale = px / 36f;
        canvas.scale(scale, scale);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // A white disc of radius 10.5 under a coloured disc of 8.5 leaves a 2-unit white ring.
        canvas.drawCircle(18, 18, 10.5f, paint);
        paint.setColor(color);
        canvas.drawCircle(18, 18, 8.5f, paint);
        if (direction) {
            paint.setColor(Color.WHITE);
            Path arrow = new Path();
            // The triangle spans y 1 to 7, just above the ring's top edge at 7.5, and points up so
            // setDirection can turn it.
            arrow.moveTo(18, 1f);
            arrow.lineTo(14, 7f);
            arrow.lineTo(22, 7f);
            arrow.close();
            canvas.drawPath(arrow, paint);
        }
        return ImageProvider.fromBitmap(bitmap);
    }

    void position(LocationGuard.Fix fix, float heading) {
        if (destroyed) return;
        // A null fix hides both the marker and the circle and leaves their last geometry in place.
        marker.setVisible(fix != null);
        accuracy.setVisible(fix != null);
        if (fix == null) return;
        Point point = new Point(fix.latitude, fix.longitude);
        marker.setGeometry(point);
        boolean hasHeading = Float.isFinite(heading);
        // 0 gps, 1 network, 2 gps with heading, 3 network with heading
        int kind = (hasHeading ? 2 : 0) + (fix.network ? 1 : 0);
        // The icon is replaced only when the kind changes, so unchanged fixes skip setIcon.
        if (iconKind != kind) {
            marker.setIcon(kind == 0 ? gpsIcon : kind == 1 ? networkIcon
                    : kind == 2 ? gpsArrow : networkArrow,
                    new IconStyle().setRotationType(RotationType.ROTATE));
            iconKind = kind;
        }
        // Without a heading the direction resets to 0, so the plain dot icons never stay rotated.
        marker.setDirection(hasHeading ? heading : 0f);
        int color = fix.network ? GuardUi.AMBER : GuardUi.BLUE;
        accuracy.setGeometry(new Circle(point,
                Math.max(1f, Math.min(100_000f, fix.accuracy))));
        // Keeps the colour's RGB and replaces its alpha: 0x2b for a faint fill and 0x80 for a
        // half-opaque stroke.
        accuracy.setFillColor(0x2b000000 | (color & 0xffffff));
        accuracy.setStrokeColor(0x80000000 | (color & 0xffffff));
    }

    boolean follow(LocationGuard.Fix fix, float heading, boolean rotate,
                   boolean immediate) {
        // Returns false without moving when destroyed, with no fix, or while the user touches the
        // map, so a drag is not fought; true means the camera was handled even if no move was
        // needed.
        if (destroyed || fix == null || container.touching()) return false;
        CameraPosition current = map.getCameraPosition();
        // Latitude is clamped to the Web Mercator limit of ±85.0511 degrees.
        Point target = new Point(
                Math.max(-85.0511, Math.min(85.0511, fix.latitude)),
                fix.longitude);
        // With rotate on, the heading is used if finite, otherwise the current azimuth is kept;
        // with rotate off the map faces north.
        float azimuth = rotate
                ? (Float.isFinite(heading) ? heading : current.getAzimuth()) : 0f;
        if (immediate) {
            // An immediate move jumps to zoom 16 and the default tilt, discarding any zoom or tilt
            // the user set.
            map.move(new CameraPosition(target, 16f, azimuth, DEFAULT_TILT));
            return true;
        }
        // Moves smaller than 0.000005 degrees (about half a metre of latitude) on both axes,
        // together with turns of 2 or less by GuardMapHeading.difference, skip the animation.
        boolean shifted = Math.abs(
                current.getTarget().getLatitude() - target.getLatitude()) > 0.000005
                || Math.abs(current.getTarget().getLongitude() - target.getLongitude())
                > 0.000005;
        boolean turned = GuardMapHeading.difference(current.getAzimuth(), azimuth) > 2;
        if (shifted || turned) {
            // The animated follow keeps the user's current zoom and tilt.
            map.move(new CameraPosition(target, current.getZoom(), azimuth, current.getTilt()),
                    new Animation(Animation.Type.SMOOTH, 0.45f));
        }
        return true;
    }

    void north() {
        CameraPosition current = map.getCameraPosition();
        map.move(new CameraPosition(current.getTarget(), current.getZoom(), 0f,
                current.getTilt()), new Animation(Animation.Type.SMOOTH, 0.3f));
    }

    void showRoute(Polyline path, Point destination) {
        if (destroyed) return;
        // Clearing first means a null or single-point path removes the old route and draws nothing
        // new.
        routeObjects.clear();
        if (path == null || path.getPoints().size() < 2) return;
        PolylineMapObject line = routeObjects.addPolyline(path);
        line.setStrokeColor(0xff54a4ff);
        line.setStrokeWidth(6f);
        line.setOutlineColor(0xff102d50);
        line.setOutlineWidth(2f);
        // The destination mark is added only together with a drawn line.
        if (destination != null) {
            PlacemarkMapObject destinationMark = routeObjects.addPlacemark();
            destinationMark.setGeometry(destination);
            destinationMark.setIcon(destinationIcon);
            destinationMark.setZIndex(1f);
        }
    }

    void clearRoute() {
        if (!destroyed) routeObjects.clear();
    }

    void fitRoute(Polyline path) {
        if (destroyed || path == null || path.getPoints().size() < 2) return;
        int width = view.getWidth();
        int height = view.getHeight();
        // Before layout the view has zero size and no fitting rectangle exists, so nothing moves.
        if (width <= 0 || height <= 0) return;
        float top = 34f * view.getResources().getDisplayMetrics().density;
        // Inset is the smaller of 34 dp and a fifth of the shorter side; at density 3 on 1080×600,
        // that is min(102, 120) = 102 px.
        float inset = Math.min(top, Math.min(width, height) / 5f);
        ScreenRect rect = new ScreenRect(new ScreenPoint(inset, inset),
                new ScreenPoint(width - inset, height - inset));
        // Asks the map for a camera that fits the polyline into the inset rectangle, north-up at
        // the default tilt.
        CameraPosition target = map.cameraPosition(
                Geometry.fromPolyline(path), rect, 0f, DEFAULT_TILT);
        map.move(target, new Animation(Animation.Type.SMOOTH, 0.45f));
    }

    Uri externalUri() {
        CameraPosition position = map.getCameraPosition();
        Point target = position.getTarget();
        // The ll parameter is longitude first, then latitude, followed by the current zoom and the
        // map locale.
        return Uri.parse("https://yandex.com/maps/").buildUpon()
                .appendQueryParameter("ll", target.getLongitude() + ","
                        + target.getLatitude())
                .appendQueryParameter("z", Float.toString(position.getZoom()))
                .appendQueryParameter("lang", MAP_LOCALE)
                .build();
    }

    void zoom(float delta) {
        CameraPosition position = map.getCameraPosition();
        // The zoom is clamped to 1..19; for example 18.5 + 1 gives 19.
        float zoom = Math.max(1f, Math.min(19f, position.getZoom() + delta));
        map.move(new CameraPosition(position.getTarget(), zoom, position.getAzimuth(),
                position.getTilt()), new Animation(Animation.Type.SMOOTH, 0.25f));
    }

    boolean isLoaded() {
        return loaded;
    }

    void retry() {
        if (destroyed) return;
        // When already loaded, only the loaded event is repeated and no new timeout is armed.
        if (loaded) {
            events.loaded();
            return;
        }
        events.loading(false);
        // Re-moving to the current position asks the map to render again.
        map.move(map.getCameraPosition());
        // The old timeout is removed first so at most one is pending; it is re-armed only while
        // started.
        handler.removeCallbacks(timeout);
        if (started) handler.postDelayed(timeout, 20_000);
    }

    void active(boolean active) {
        // Touch is released on every deactivation, even when already stopped or destroyed.
        if (!active) container.releaseTouch();
        // A repeated state does nothing, which keeps retainSdk and releaseSdk calls paired.
        if (destroyed || started == active) return;
        started = active;
        if (active) {
            retainSdk(view.getContext());
            view.onStart();
            if (!loaded) handler.postDelayed(timeout, 20_000);
        } else {
            container.releaseTouch();
            handler.removeCallbacks(timeout);
            view.onStop();
            releaseSdk();
        }
    }

    void destroy() {
        if (destroyed) return;
        // Runs before destroyed is set, because active() returns early once destroyed; this stops
        // the view and releases the SDK count.
        active(false);
        container.releaseTouch();
        destroyed = true;
        // A null token removes every pending callback, including the load timeout.
        handler.removeCallbacksAndMessages(null);
        map.removeCameraListener(cameraRef);
        view.destroy();
    }
}
