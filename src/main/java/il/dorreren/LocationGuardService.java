/*
 * Runs a foreground service that feeds real GPS and network fixes into a LocationGuard and, in
 * external mode, republishes the guard's result through a mock location provider, while exposing
 * an immutable ViewState for the UI and other callers. Static entry points such as start, stop,
 * snapshot, external and recover work through shared preferences, the `stopped` reason string and
 * the static `live` instance. Location listeners, GNSS and NMEA callbacks on the main-thread
 * handler and a one-second tick all end in update(). update() builds the guard result, blends in
 * saved Wi-Fi matches, chooses whether to publish, suspend or release the mock output, then
 * rebuilds the view and the notification. Stopping goes through finishStop or onDestroy, which
 * both call releaseResources and leave a reason that snapshot reports later.
 */
package il.dorreren;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocationGuardService extends Service implements SensorEventListener {
    /**
     * Preference file used for the "was_running", "external" and "owns_gps_provider" flags.
     */
    private static final String PREFS = "location_guard";
    private static final String CHANNEL = "location_guard";
    /**
     * Action set on the notification's stop PendingIntent; onStartCommand treats an intent with
     * this action as a stop request instead of a start.
     */
    private static final String STOP = "il.nogpsnavigator.GUARD_STOP";
    /**
     * Notification id, also used as the request code of the open PendingIntent. NOTICE + 1 is the
     * stop intent's request code, so the two PendingIntents stay distinct.
     */
    private static final int NOTICE = 719;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that instance. Static
     * readers copy it to a local first, so the null check and the later use see the same object.
     */
    private static volatile LocationGuardService live;
    /**
     * Reason code for the last stop or failed start, empty when there is none. This code writes
     * "permission", "location_off", "error", "cleanup" and "interrupted", and snapshot shows the
     * value as the off-state issue.
     */
    private static volatile String stopped = "";
    /**
     * Result of a fresh guard at time 0, shown whenever no running service supplies a real result.
     */
    private static final LocationGuard.Result EMPTY = new LocationGuard().current(0);

    /**
     * Immutable snapshot handed to readers outside the service. The arrays are shared, not copied.
     * This works because the GNSS callback always swaps in new arrays and never writes into old
     * ones, so a ViewState keeps a consistent set.
     */
    static final class ViewState {
        final boolean running, publishing, external, correcting, recoveryObserved;
        final LocationGuard.Result result;
        final String issue, motion;
        final int used;
        final float signal, heading;
        final float[] azimuth, elevation, cn0;
        final boolean[] inFix;

        /**
         * Shorter form for callers without recovery data; correcting and recoveryObserved default
         * to false.
         */
        ViewState(boolean running, boolean publishing, boolean external,
                  LocationGuard.Result result, String issue, String motion,
                  int used, float signal, float heading,
                  float[] azimuth, float[] elevation, float[] cn0,
                  boolean[] inFix) { this(running, publishing, external, result, issue, motion, used, signal,
                heading, azimuth, elevation, cn0, inFix, false, false); }

        ViewState(boolean running, boolean publishing, boolean external,
                  LocationGuard.Result result, String issue, String motion,
                  int used, float signal, float heading,
                  float[] azimuth, float[] elevation, float[] cn0,
                  boolean[] inFix, boolean correcting, boolean recoveryObserved) {
            this.running = running;
            this.publishing = publishing;
            this.external = external;
            this.result = result;
            this.issue = issue;
            this.correcting = correcting;
            this.recoveryObserved = recoveryObserved;
            this.motion = motion;
            this.used = used;
            this.signal = signal;
            this.heading = heading;
            this.azimuth = azimuth;
            this.elevation = elevation;
            this.cn0 = cn0;
            this.inFix = inFix;
        }

        /**
         * Not-running view: empty result, NaN signal and heading, empty satellite arrays, and the
         * given issue as its only content.
         */
        static ViewState off(String issue) {
            return new ViewState(false, false, false, EMPTY, issue, "unavailable",
                    0, Float.NaN, Float.NaN, new float[0], new float[0], new float[0], new boolean[0]);
        }

        /**
         * A non-empty issue always wins over the guard state. Otherwise a running view shows the
         * result's state text, and a stopped one shows the "off" text.
         */
        String title() {
            if (!issue.isEmpty()) return GuardText.t(issue);
            return running ? GuardText.state(result) : GuardText.t("off");
        }
    }

    /**
     * Returns the live view only for an instance that is active and not closing; otherwise it
     * derives an off view. If no stop reason is stored but "was_running" is still true, the
     * service ended without finishStop and the reason becomes "interrupted". A stored
     * "owns_gps_provider" flag overrides every reason with "cleanup". Example: stopped
     * "permission" and owns_gps_provider true give the issue "cleanup".
     */
    static ViewState snapshot(Context context) {
        LocationGuardService service = live;
        if (service != null && service.active && !service.closing) return service.view;
        String reason = stopped;
        if (reason.isEmpty() && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("was_running", false)) reason = "interrupted";
        boolean ownsGps = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("owns_gps_provider", false);
        return ViewState.off(ownsGps ? "cleanup" : reason);
    }
    /**
     * Reads whether publishing through the mock provider is enabled; defaults to false.
     */
    static boolean external(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("external", false);
    }

    static boolean alerting() {
        LocationGuardService service = live;
        return service != null && service.active && !service.closing
                && service.alerts != null && service.alerts.alerting();
    }

    /**
     * Stores the choice first, so a running service's update() already sees it. With no active
     * service, turning it off releases the mock provider directly. A failed release records
     * "cleanup", and a successful one clears only an earlier "cleanup" so other reasons stay
     * visible.
     */
    static void external(Context context, boolean accepted) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("external", accepted).apply();
        LocationGuardService service = live;
        if (service != null && service.active) service.update();
        else if (!accepted) {
            if (new GuardMockProvider(context).release()) {
                if ("cleanup".equals(stopped)) stopped = "";
            } else stopped = "cleanup";
        }
    }

    /**
     * Only fine location counts; coarse permission alone is not enough to start.
     */
    static boolean canLocate(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The two precondition checks record their reason and return false before any service start.
     * Returns true only when the system returned a component for the start. A RuntimeException
     * from the start call is reported as "error" and not rethrown.
     */
    static boolean start(Context context) {
        if (!canLocate(context)) { stopped = "permission"; return false; }
        if (!locationOn(context)) { stopped = "location_off"; return false; }
        try {
            stopped = "";
            return context.startForegroundService(new Intent(context, LocationGuardService.class)) != null;
        } catch (RuntimeException ex) {
            stopped = "error";
            return false;
        }
    }

    /**
     * The destination is forgotten whether or not a service is running. A live instance does the
     * whole teardown through finishStop. Otherwise this releases the mock provider itself, clears
     * "was_running" and asks the system to stop any instance not yet created.
     */
    static void stop(Context context) {
        GuardNavigation.forgetDestination(context);
        LocationGuardService service = live;
        if (service != null) {
            service.finishStop("");
            return;
        }
        if (new GuardMockProvider(context).release()) stopped = "";
        else stopped = "cleanup";
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("was_running", false).apply();
        context.stopService(new Intent(context, LocationGuardService.class));
    }
    /**
     * Acts only when no instance exists, because a live service manages the provider itself. The
     * release logic matches external(context, false).
     */
    static void recover(Context context) {
        LocationGuardService service = live;
        if (service == null) {
            if (new GuardMockProvider(context).release()) {
                if ("cleanup".equals(stopped)) stopped = "";
            } else stopped = "cleanup";
        }
    }
    /**
     * Empty when the snapshot is not running, so callers can hide the line.
     */
    static String carStatus(Context context) {
        ViewState s = snapshot(context);
        return s.running ? GuardText.t("name") + ": " + s.title() : "";
    }

    /**
     * Decides whether a location may count toward mileage. Null and mock locations are always
     * rejected, and with no active service every real location is accepted. Otherwise the fix is
     * fed to the guard as a GPS fix, which also changes the guard's state. It is accepted only
     * when the result is measured GPS and its position's elapsed time equals this location's. That
     * match means the guard adopted this very fix.
     */
    static boolean acceptsMileage(Location location) {
        if (location == null || location.isFromMockProvider()) return false;
        LocationGuardService service = live;
        if (service == null || !service.active || service.closing) return true;
        LocationGuard.Result result = service.guard.receive(toFix(location, false),
                SystemClock.elapsedRealtime(), System.currentTimeMillis());
        return result.measuredGps()
                && result.position.elapsedMs == location.getElapsedRealtimeNanos() / 1_000_000L;
    }

    /**
     * Times are converted from nanoseconds to milliseconds, matching
     * SystemClock.elapsedRealtime(). Missing accuracy becomes NaN and missing speed becomes -1.
     * Bearing is kept only for GPS fixes whose bearing accuracy is unknown or at most 45 degrees.
     * Example: a GPS bearing with 60° accuracy becomes NaN.
     */
    private static LocationGuard.Fix toFix(Location location, boolean network) {
        return new LocationGuard.Fix(
                location.getLatitude(), location.getLongitude(),
                location.hasAccuracy() ? location.getAccuracy() : Float.NaN,
                location.hasSpeed() ? location.getSpeed() : -1f,
                location.getElapsedRealtimeNanos() / 1_000_000L, location.getTime(),
                network, location.isFromMockProvider(),
                !network && location.hasBearing()
                        && (!location.hasBearingAccuracy()
                        || location.getBearingAccuracyDegrees() <= 45f)
                        ? location.getBearing() : Float.NaN);
    }

    /**
     * Main-looper handler; the tick, the GNSS callback and the NMEA listener all run on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocationGuard guard = new LocationGuard();
    private final GuardOutputPolicy outputPolicy = new GuardOutputPolicy();
    private final GuardGpsRecovery recovery = new GuardGpsRecovery();
    private LocationManager locations;
    private SensorManager sensors;
    private GuardMockProvider mock;
    private GuardAlerts alerts;
    private PowerManager.WakeLock wake;
    /**
     * active is true between a successful start and a stop. closing is set once and never cleared,
     * so a closing instance ignores every later callback.
     */
    private boolean active, closing, wasLocationOn, gnssRegistered, nmeaRegistered, motionSensor;
    /**
     * Timestamps in elapsedRealtime milliseconds; 0 means no event yet.
     */
    private long motionAt, lastMotion, satellitesAt, headingAt, lastWake;
    private int used;
    /**
     * NaN marks an unknown value; update() also forces NaN once the source is stale.
     */
    private float signal = Float.NaN, heading = Float.NaN;
    private float[] azimuth = new float[0], elevation = new float[0], cn0 = new float[0];
    private boolean[] inFix = new boolean[0];
    private String lastNotice = "", issue = "";
    /**
     * Volatile because snapshot and the other static readers may run on threads other than the one
     * that writes it.
     */
    private volatile ViewState view = ViewState.off("");

    private WifiManager wifi;
    private final List<GuardWifiFingerprint.Sample> wifiSamples = new ArrayList<>();
    /**
     * wifiScanAt starts at -10000 so the first wifi() call scans right away. wifiLearned holds the
     * end time of the last scan batch learned, and -1 means none. stableSince is -1 while the
     * guard is not healthy.
     */
    private long wifiScanAt = -10_000L, wifiLearned = -1L, stableSince = -1L;
    /** The position the latest Wi-Fi scan matched among the saved samples, or null. */
    private LocationGuard.Fix savedWifi;

    private final LocationListener gpsListener = new Listener(false);
    private final LocationListener networkListener = new Listener(true);
    /**
     * Acts only in external mode while the mock provider owns the GPS provider. When
     * recovery.receive reports that an attempt is due and output is live, the mock provider is
     * released so real GPS can report again. Only a successful release starts native recovery in
     * the guard, seeded with the latest saved Wi-Fi fix.
     */
    private final OnNmeaMessageListener nmea = (message, timestamp) -> {
        if (!active || closing || !external(this) || !mock.ownsProvider()) return;
        long elapsed = SystemClock.elapsedRealtime();
        LocationGuard.Fix network = guard.current(elapsed).network;
        if (recovery.receive(message, timestamp, elapsed, System.currentTimeMillis(), network)
                && mock.publishing && locationOn() && GuardMockProvider.permitted(this)) {
            recovery.attempted(elapsed);
            boolean ok = mock.release();
            GuardDiagnostics.recovery(this, ok, mock.failure());
            if (ok) guard.beginNativeRecovery(elapsed, savedWifi);
            update();
        }
    };
    private final GnssStatus.Callback gnss = new GnssStatus.Callback() {
        @Override public void onSatelliteStatusChanged(GnssStatus status) {
            // Caps the list at 64 satellites and fills new arrays before swapping them in, so
            // views never see a half-written set.
            int count = Math.min(64, status.getSatelliteCount());
            float[] nextAzimuth = new float[count];
            float[] nextElevation = new float[count];
            float[] nextCn0 = new float[count];
            boolean[] nextFix = new boolean[count];
            int nextUsed = 0;
            float sum = 0;
            for (int i = 0; i < count; i++) {
                nextAzimuth[i] = status.getAzimuthDegrees(i);
                nextElevation[i] = status.getElevationDegrees(i);
                nextCn0[i] = status.getCn0DbHz(i);
                nextFix[i] = status.usedInFix(i);
                if (nextFix[i]) nextUsed++;
                sum += nextCn0[i];
            }
            azimuth = nextAzimuth;
            elevation = nextElevation;
            cn0 = nextCn0;
            inFix = nextFix;
            used = nextUsed;
            // Mean carrier-to-noise over all listed satellites; an empty status gives NaN instead
            // of a division by zero.
            signal = count == 0 ? Float.NaN : sum / count;
            satellitesAt = SystemClock.elapsedRealtime();
        }
        // Zeroing the timestamp makes update() treat satellite data as stale at once.
        @Override public void onStopped() { satellitesAt = 0; }
    };
    /**
     * Reschedules itself every second only while still active. releaseResources removes all
     * handler callbacks, which also cancels a pending tick.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!active || closing) return;
            update();
            if (active && !closing) handler.postDelayed(this, 1000);
        }
    };

    /**
     * live is published only after the fields the static readers touch have been set.
     */
    @Override public void onCreate() {
        super.onCreate();
        locations = getSystemService(LocationManager.class);
        sensors = getSystemService(SensorManager.class);
        mock = new GuardMockProvider(this);
        wifi = getApplicationContext().getSystemService(WifiManager.class);
        loadWifiSamples();
        alerts = new GuardAlerts(this);
        live = this;
    }

    /**
     * A stop intent tears down and returns. A repeated start while active only refreshes the
     * state, so the listeners are never registered twice.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && STOP.equals(intent.getAction())) {
            GuardNavigation.forgetDestination(this);
            finishStop("");
            return START_NOT_STICKY;
        }
        if (active) {
            update();
            return START_NOT_STICKY;
        }
        try {
            // The service enters the foreground first, as its foreground start requires, even
            // when one of the checks below stops it again.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, GuardText.t("name"), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            Notification notice = notification(GuardText.t("waiting"));
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTICE, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTICE, notice);
            }
            // Each check below runs after startForeground, so a failed start still leaves through
            // finishStop with a reason.
            if (closing || !canLocate(this) || locations == null) {
                finishStop("permission");
                return START_NOT_STICKY;
            }
            // Any provider left from an earlier run must be released first. If that fails, the
            // service stops with "cleanup" instead of running against a stale provider.
            if (!mock.release()) {
                finishStop("cleanup");
                return START_NOT_STICKY;
            }
            // active is set before guard.start and the listener registrations, so the first
            // callbacks are not dropped by their active checks.
            active = true;
            wasLocationOn = locationOn();
            guard.start(SystemClock.elapsedRealtime());
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("was_running", true).apply();
            // Only providers the device reports are requested, so a device without a network
            // provider still runs on GPS alone.
            if (locations.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0,
                        gpsListener, Looper.getMainLooper());
            }
            if (locations.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                // From Android 12 the network request asks for zero interval and distance at high
                // accuracy. Older versions use the plain 0/0 request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    LocationRequest request = new LocationRequest.Builder(0)
                            .setMinUpdateIntervalMillis(0).setMinUpdateDistanceMeters(0)
                            .setMaxUpdateDelayMillis(0).setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                            .build();
                    locations.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request,
                            getMainExecutor(), networkListener);
                } else {
                    locations.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                            networkListener, Looper.getMainLooper());
                }
            }
            // A SecurityException stops the service with "permission". Other runtime errors leave
            // the flag false, so release later skips the unregister.
            try { gnssRegistered = locations.registerGnssStatusCallback(gnss, handler); }
            catch (SecurityException ex) { finishStop("permission"); return START_NOT_STICKY; }
            catch (RuntimeException ignored) { }
            try { nmeaRegistered = locations.addNmeaListener(nmea, handler); }
            catch (SecurityException ex) { finishStop("permission"); return START_NOT_STICKY; }
            catch (RuntimeException ignored) { }
            if (sensors != null) {
                Sensor motion = sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
                // motionSensor is true only when registration succeeded; without it, motion always
                // reads "unavailable". Rates are in microseconds: 50 000 is 20 Hz and 200 000 is 5
                // Hz.
                motionSensor = motion != null && sensors.registerListener(this, motion, 50_000);
                Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                if (rotation != null) sensors.registerListener(this, rotation, 200_000);
            }
            PowerManager power = getSystemService(PowerManager.class);
            if (power != null) {
                // Not reference-counted, so the repeated acquires in update() don't stack and one
                // release frees the lock.
                wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NoGpsNavigator:LocationGuard");
                wake.setReferenceCounted(false);
            }
            stopped = "";
            handler.post(tick);
        } catch (SecurityException ex) {
            finishStop("permission");
        } catch (RuntimeException ex) {
            finishStop("error");
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        // snapshot then reports "interrupted" through "was_running".
        return START_NOT_STICKY;
    }

    private boolean locationOn() {
        return locationOn(this);
    }

    /**
     * API 28 and later ask LocationManager directly; older versions read the secure LOCATION_MODE
     * setting. Any runtime error counts as location off.
     */
    private static boolean locationOn(Context context) {
        try {
            LocationManager manager = context.getSystemService(LocationManager.class);
            if (manager == null) return false;
            if (Build.VERSION.SDK_INT >= 28) return manager.isLocationEnabled();
            return Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Main refresh, called by the tick, the listeners and the static setters. When location goes
     * off, the guard and recovery are reset. When it comes back, the guard restarts its timing
     * from now.
     */
    private void update() {
        if (!active || closing) return;
        if (!canLocate(this)) {
            finishStop("permission");
            return;
        }
        long now = SystemClock.elapsedRealtime();
        boolean enabled = locationOn();
        boolean external = external(this);
        if (!enabled) {
            guard.reset();
            recovery.reset();
        } else if (!wasLocationOn) guard.start(now);
        wasLocationOn = enabled;
        LocationGuard.Result result = guard.current(now);
        // Wi-Fi blending and alerts run only while location is on; otherwise alerts are reset.
        if (enabled) result = wifi(result, now);
        if (enabled) alerts.update(result);
        else alerts.reset();
        issue = enabled ? "" : "location_off";
        boolean permitted = GuardMockProvider.permitted(this);
        // Leaving external mode drops recovery entirely. When the mock provider does not own the
        // GPS provider, only the current observation is cleared.
        if (!external) recovery.reset();
        else if (!mock.ownsProvider()) recovery.clearObservation();
        // Output follows a cascade: publish when the policy allows, otherwise hold by suspending,
        // otherwise release. A failed publish or suspend is reported through outputIssue; a failed
        // release becomes "cleanup".
        if (outputPolicy.allow(external, enabled, permitted, result, now)) {
            if (!mock.publish(result.position)) issue = outputIssue();
        } else if (outputPolicy.hold(external, enabled, mock.ownsProvider(), result)) {
            if (!mock.suspend()) issue = outputIssue();
        } else if (!mock.release()) issue = "cleanup";
        // Reported only when no other issue is set, so location-off and output errors take
        // priority.
        if (external && !permitted && issue.isEmpty()) issue = "mock_permission";
        // Renew the wake lock at most every 30 seconds.
        if (wake != null && (lastWake == 0 || now - lastWake >= 30_000)) {
            try {
                wake.acquire(60_000);
                lastWake = now;
            } catch (RuntimeException ignored) { }
        }
        // Satellite data older than 10 s is shown as zero used, NaN signal and empty arrays.
        boolean satellites = satellitesAt > 0 && now - satellitesAt < 10_000;
        // "unavailable" when there is no sensor or no reading for 10 s. "moving" when a reading
        // above the threshold came within the last 5 s. Otherwise "quiet".
        String activity = !motionSensor || motionAt == 0 || now - motionAt > 10_000 ? "unavailable"
                : lastMotion > 0 && now - lastMotion < 5_000 ? "moving" : "quiet";
        view = new ViewState(true, mock.publishing, external, result, issue, activity,
                satellites ? used : 0, satellites ? signal : Float.NaN,
                headingAt > 0 && now - headingAt < 10_000 ? heading : Float.NaN,
                satellites ? azimuth : new float[0], satellites ? elevation : new float[0],
                satellites ? cn0 : new float[0], satellites ? inFix : new boolean[0],
                mock.ownsProvider(), recovery.observing(now));
        GuardDiagnostics.record(this, view, guard, mock.failure(), recovery, nmeaRegistered);
        GuardNavigation.location(this, view);
        TeamSharing.serviceState(this);
        String team = TeamSharing.notificationText(this);
        String text = view.title() + (team.isEmpty() ? "" : " · " + team);
        // The notification is reposted only when its text changes, which avoids a notify call
        // every second.
        if (!text.equals(lastNotice)) {
            try { getSystemService(NotificationManager.class).notify(NOTICE, notification(text)); }
            catch (RuntimeException ignored) { }
            lastNotice = text;
        }
    }

    /**
     * An "app_ops" failure stage means mock-location permission is missing. Any other or unknown
     * failure is shown as a retry.
     */
    private String outputIssue() {
        GuardMockProvider.Failure failure = mock.failure();
        return failure != null && "app_ops".equals(failure.stage)
                ? "mock_permission" : "output_retry";
    }

    /**
     * Both PendingIntents are immutable and use UPDATE_CURRENT, so repeated builds reuse the same
     * two intents.
     */
    private Notification notification(String text) {
        PendingIntent open = PendingIntent.getActivity(this, NOTICE,
                new Intent(this, LocationGuardActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, NOTICE + 1,
                new Intent(this, LocationGuardService.class).setAction(STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_car_status)
                .setContentTitle("NoGpsNavigator · " + GuardText.t("name"))
                .setContentText(text).setContentIntent(open).setOngoing(true)
                .setOnlyAlertOnce(true).setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(new Notification.Action.Builder(null, GuardText.t("stop"), stop).build())
                .build();
    }

    /**
     * Linear acceleration is in m/s² with gravity removed. A magnitude above 0.8 marks motion.
     * Example: (0.5, 0.5, 0.5) gives about 0.87, which counts as moving. motionAt records any
     * reading so update can tell a quiet sensor from a missing one.
     */
    @Override public void onSensorChanged(SensorEvent event) {
        long now = SystemClock.elapsedRealtime();
        if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION
                && event.values.length >= 3) {
            motionAt = now;
            double value = Math.sqrt(event.values[0] * event.values[0]
                    + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
            if (Double.isFinite(value) && value > 0.8) lastMotion = now;
        } else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // The azimuth in radians is turned into degrees in [0, 360). Example: -90° becomes
            // (−90 + 360) % 360 = 270.
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
            SensorManager.getOrientation(rotation, orientation);
            heading = (float) ((Math.toDegrees(orientation[0]) + 360) % 360);
            headingAt = now;
        }
    }
    /**
     * Buffers reused on every rotation event to avoid allocations.
     */
    private final float[] rotation = new float[9], orientation = new float[3];
    /**
     * An unreliable rotation sensor clears the heading at once instead of waiting for the 10 s
     * staleness limit.
     */
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_ROTATION_VECTOR
                && accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            heading = Float.NaN;
            headingAt = 0L;
        }
    }

    /**
     * Scans Wi-Fi every 10 s. A scan taken at a trusted fix is kept as a sample; the latest scan
     * matched against the samples gives a saved-Wi-Fi fix, which may replace a degraded result.
     */
    private LocationGuard.Result wifi(LocationGuard.Result result, long now) {
        // stableSince keeps the first time of an unbroken HEALTHY-with-no-reason run and resets to
        // -1 as soon as the run breaks. The learning policy gets it to judge how long the guard
        // has been stable.
        if (wifi == null) return result;
        long wall = System.currentTimeMillis();
        stableSince = result.state == LocationGuard.State.HEALTHY && result.reason == LocationGuard.Reason.NONE
                ? (stableSince < 0 ? now : stableSince) : -1L;
        List<ScanResult> results = null;
        try {
            // Scans are started at most every 10 s, but results are read on every call and may
            // come from an earlier scan.
            if (now - wifiScanAt >= 10_000L) { wifiScanAt = now; wifi.startScan(); }
            results = wifi.getScanResults();
        } catch (RuntimeException ignored) { }
        if (results == null || results.isEmpty()) return result;
        // ScanResult.timestamp is in microseconds since boot, so dividing by 1000 gives
        // milliseconds comparable to elapsedRealtime. start and end span the oldest and newest
        // access point in the batch.
        long start = Long.MAX_VALUE, end = -1L;
        List<GuardWifiFingerprint.Reading> scan = new ArrayList<>();
        for (ScanResult ap : results) {
            start = Math.min(start, ap.timestamp / 1000L);
            end = Math.max(end, ap.timestamp / 1000L);
            scan.add(new GuardWifiFingerprint.Reading(ap.BSSID, ap.level));
        }
        // Each scan batch is learned at most once, keyed by its end time. Past MAX_SAMPLES the
        // oldest sample is dropped, and the whole list is saved again.
        if (end != wifiLearned && GuardWifiLearningPolicy.canLearn(result, mock.ownsProvider(), now, wall, start, end,
                satellitesAt > 0 && now - satellitesAt < 10_000 ? used : 0, stableSince)) {
            wifiLearned = end;
            wifiSamples.add(new GuardWifiFingerprint.Sample(end, result.position.latitude, result.position.longitude,
                    GuardWifiLearningPolicy.sampleAccuracy(result.position, start, end), wall, scan));
            if (wifiSamples.size() > GuardWifiFingerprint.MAX_SAMPLES) wifiSamples.remove(0);
            saveWifiSamples();
        }
        // A scan older than MAX_AGE_MS is never matched, so savedWifi becomes null and stale scans
        // can't replace the result.
        GuardWifiFingerprint.Match match = now - end <= GuardWifiSelection.MAX_AGE_MS
                ? GuardWifiFingerprint.match(wifiSamples, scan, wall, result.network) : null;
        // The saved-Wi-Fi fix is flagged as network and not mock, and carries the scan's end time
        // as its elapsed time.
        savedWifi = match == null ? null : new LocationGuard.Fix(match.latitude, match.longitude,
                match.accuracy, -1f, end, wall, true, false, Float.NaN, true);
        return GuardWifiSelection.apply(result, savedWifi, now);
    }

    /**
     * Reads a JSON array of objects with id, lat, lon, accuracy, at and aps, where each ap is a
     * [BSSID, level] pair. A missing file leaves the list empty. A malformed entry stops loading
     * but keeps the samples already read.
     */
    private void loadWifiSamples() {
        try {
            JSONArray stored = new JSONArray(new String(Files.readAllBytes(
                    new File(getFilesDir(), "wifi_samples.json").toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject sample = stored.getJSONObject(i);
                JSONArray aps = sample.getJSONArray("aps");
                List<GuardWifiFingerprint.Reading> readings = new ArrayList<>();
                for (int j = 0; j < aps.length(); j++)
                    readings.add(new GuardWifiFingerprint.Reading(aps.getJSONArray(j).getString(0), aps.getJSONArray(j).getInt(1)));
                wifiSamples.add(new GuardWifiFingerprint.Sample(sample.getLong("id"), sample.getDouble("lat"),
                        sample.getDouble("lon"), (float) sample.getDouble("accuracy"), sample.getLong("at"), readings));
            }
        } catch (IOException | JSONException ignored) { }
    }

    /**
     * Rewrites the whole file from the in-memory list; write or JSON errors are ignored, and the
     * list stays as it is.
     */
    private void saveWifiSamples() {
        try {
            JSONArray stored = new JSONArray();
            for (GuardWifiFingerprint.Sample sample : wifiSamples) {
                JSONArray aps = new JSONArray();
                for (GuardWifiFingerprint.Reading reading : sample.readings) aps.put(new JSONArray().put(reading.id).put(reading.level));
                stored.put(new JSONObject().put("id", sample.id).put("lat", sample.latitude).put("lon", sample.longitude)
                        .put("accuracy", sample.accuracy).put("at", sample.recordedAt).put("aps", aps));
            }
            Files.write(new File(getFilesDir(), "wifi_samples.json").toPath(), stored.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException ignored) { }
    }

    /**
     * Start-only service; binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Runs from both finishStop and onDestroy, so it can run twice. The registration flags are
     * cleared before unregistering, and the wake lock is released only when held. A failed mock
     * release overrides the reason with "cleanup" before the off view is built from it.
     */
    private void releaseResources() {
        GuardNavigation.protectionStopped();
        handler.removeCallbacksAndMessages(null);
        if (alerts != null) alerts.reset();
        if (locations != null) {
            if (nmeaRegistered) {
                nmeaRegistered = false;
                try { locations.removeNmeaListener(nmea); } catch (RuntimeException ignored) { }
            }
            if (gnssRegistered) {
                gnssRegistered = false;
                try { locations.unregisterGnssStatusCallback(gnss); } catch (RuntimeException ignored) { }
            }
            try {
                locations.removeUpdates(gpsListener);
                locations.removeUpdates(networkListener);
            } catch (RuntimeException ignored) { }
        }
        if (sensors != null) sensors.unregisterListener(this);
        if (wake != null && wake.isHeld()) {
            try { wake.release(); } catch (RuntimeException ignored) { }
        }
        if (mock != null && !mock.release()) stopped = "cleanup";
        recovery.reset();
        guard.reset();
        view = ViewState.off(stopped);
        TeamSharing.serviceState(this);
    }

    /**
     * The diagnostic is recorded on every call, but the teardown runs only once because closing is
     * never reset. "was_running" is cleared so a later snapshot does not report "interrupted".
     */
    private void finishStop(String reason) {
        GuardDiagnostics.stopped(this, reason);
        if (closing) return;
        closing = true;
        active = false;
        stopped = reason;
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("was_running", false).apply();
        releaseResources();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Reaching here without finishStop means the system or the caller ended the service, so the
     * reason becomes "interrupted".
     */
    @Override public void onDestroy() {
        if (!closing) {
            active = false;
            closing = true;
            stopped = "interrupted";
        }
        releaseResources();
        if (live == this) live = null;
        super.onDestroy();
    }

    /**
     * One instance per source; network marks fixes from the network provider.
     */
    private final class Listener implements LocationListener {
        private final boolean network;
        Listener(boolean network) { this.network = network; }
        @Override public void onLocationChanged(Location location) {
            // Positions published by this app's own mock provider are skipped, so output is never
            // fed back into the guard as input.
            if (!active || closing || location == null || GuardMockProvider.own(location)) return;
            guard.receive(toFix(location, network), SystemClock.elapsedRealtime(), System.currentTimeMillis());
            update();
        }
        /**
         * Provider changes trigger a refresh so location-off is shown without waiting for the next
         * tick.
         */
        @Override public void onProviderEnabled(String provider) { if (active && !closing) update(); }
        @Override public void onProviderDisabled(String provider) { if (active && !closing) update(); }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    }
}
