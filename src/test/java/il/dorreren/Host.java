package il.dorreren;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.res.XmlResourceParser;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part, which Android plays on a device: what the user grants, the device's GL ES
 * version, storage and volume, starting and stopping services, and location fixes.
 */
final class Host {
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** A device with location on, free storage, audible sounds and a new key store, and the app's new process. */
    static void device() {
        HostKeyStore.wipe();
        LocationManager locations = app().getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ShadowStatFs.registerStats(app().getFilesDir(), 1_000_000, 1_000_000, 1_000_000);
        AudioManager audio = app().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        backOptIn();
        process();
    }

    /**
     * Android starts the app's process: ShiftApplication.onCreate runs. Robolectric keeps the
     * app's statics from test to test, so the singletons and lifecycle callbacks of the last start
     * go first; the key store keeps its keys, as Android keeps them.
     */
    @SuppressWarnings("unchecked")
    static void process() {
        SERVICES.clear();
        HostKeyStore.provide();
        try {
            Field registered = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
            registered.setAccessible(true);
            ((List<Object>) registered.get(app())).removeIf(callback -> callback.getClass().getName().startsWith("il.dorreren."));
            for (Class<?> singleton : new Class<?>[]{GuardAutoMaps.class, GuardNavigation.class, UpdateClient.class})
                instance(singleton).set(null, null);
            for (String name : new String[]{"lifecycle", "noticeDialog", "foreground", "guardRunning", "generation", "lastSend", "state"}) {
                Field field = TeamSharing.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? false : field.getType() == long.class ? 0L : name.equals("state") ? "" : null);
            }
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
        ((ShiftApplication) app()).onCreate();
    }

    /**
     * Android reads the manifest's Back opt-in into ApplicationInfo; Robolectric's package parser
     * predates it, so the host reads it from the installed manifest by its platform id.
     */
    private static void backOptIn() {
        try (XmlResourceParser manifest = app().getAssets().openXmlResourceParser("AndroidManifest.xml")) {
            for (int event; (event = manifest.next()) != XmlResourceParser.END_DOCUMENT; )
                if (event == XmlResourceParser.START_TAG && "application".equals(manifest.getName()))
                    for (int i = 0; i < manifest.getAttributeCount(); i++)
                        if (manifest.getAttributeNameResource(i) == android.R.attr.enableOnBackInvokedCallback)
                            ShadowApplication.setEnableOnBackInvokedCallback(manifest.getAttributeBooleanValue(i, false));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** The user allows location and notifications. */
    static void grant() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** A new process in English: the user allows location and opens the app. */
    static ActivityController<LocationGuardActivity> start() {
        device();
        AppPreferences.setLanguage(app(), "en");
        grant();
        return launch();
    }

    /** The launcher intent opens the app. */
    static ActivityController<LocationGuardActivity> launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<LocationGuardActivity> screen = Robolectric.buildActivity(LocationGuardActivity.class, launcher);
        glEs3(screen.get());
        screen.setup().windowFocusChanged(true);
        advance(0);
        return screen;
    }

    /** The device reports GL ES 3 to the screen. */
    static void glEs3(Context context) {
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x30000;
        shadowOf(context.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gl);
    }

    /** Lets the clock run, starting and stopping the services the app asked for on the way. */
    static void advance(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        do {
            long step = Math.min(250, Math.max(0, end - SystemClock.uptimeMillis()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            services();
        } while (SystemClock.uptimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    private static void services() {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = SERVICES.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    SERVICES.put(name, controller);
                }
            } catch (ClassNotFoundException error) {
                throw new IllegalStateException(error);
            }
            controller.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Intent intent; (intent = shadowOf(app()).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller = SERVICES.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        for (Map.Entry<String, ServiceController<? extends Service>> entry : new HashMap<>(SERVICES).entrySet()) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) SERVICES.remove(entry.getKey()).destroy();
        }
    }

    /** The running service of that class, or null. */
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = SERVICES.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    private static Field instance(Class<?> singleton) throws NoSuchFieldException {
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance;
    }

    /** Runs the main looper until the condition holds; work on other threads gets real time. */
    static void await(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try { Thread.sleep(50); } catch (InterruptedException error) { throw new IllegalStateException(error); }
            advance(50);
        }
    }

    /** The user stops the guard and the process ends: no service outlives the test. */
    static void finish() {
        LocationGuardService.stop(app());
        advance(0);
        for (ServiceController<? extends Service> controller : SERVICES.values()) controller.destroy();
        SERVICES.clear();
    }

    /** Android kills the services: nothing stops them first. */
    static void kill() {
        for (ServiceController<? extends Service> controller : SERVICES.values()) controller.destroy();
        SERVICES.clear();
    }

    /** The first view, shown or not, whose text or description is the label. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, String label) {
        if (label.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && label.equals(((TextView) view).getText().toString())) return (T) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** The first view of the type. */
    static <T extends View> T findType(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findType(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The first text view whose text contains the part. */
    static TextView findText(View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), part);
            if (found != null) return found;
        }
        return null;
    }

    /** Presses a button of the dialog shown last. */
    static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        advance(300);
    }

    /** Network and GPS agree at the place: three clean GPS fixes over two seconds. */
    static void goodFixes(double latitude, double longitude) {
        fix(LocationManager.NETWORK_PROVIDER, latitude, longitude, 40);
        for (int i = 0; i < 3; i++) { advance(1000); fix(LocationManager.GPS_PROVIDER, latitude, longitude, 8); }
    }

    /** A fix from the GPS or the network provider, stamped now. */
    static void fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
        advance(0);
    }

    private Host() {}
}
