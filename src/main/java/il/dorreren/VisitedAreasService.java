/*
 * Runs a foreground location service while the visited-areas option is on and location permission
 * is granted. It feeds GPS and network fixes into its own LocationGuard filter and records a
 * result through GuardVisitedAreas on every fix and every five seconds. Static helpers let an
 * activity request permissions and start or stop the service, and the static live field lets
 * running() and stop() reach the current instance. All work goes through collect(), which stops
 * the service once the option or permission is gone, resets the filter while device location is
 * off, and prefers LocationGuardService's result when that service is running.
 */
package il.dorreren;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

public final class VisitedAreasService extends Service {
    /**
     * Request code sent with the permission request.
     */
    static final int PERMISSION = 724;
    private static final String CHANNEL = "visited_areas";
    private static final String STOP = "il.nogpsnavigator.VISITED_STOP";
    private static final int NOTICE = 724;
    /**
     * Set in onCreate and cleared in onDestroy, so the static helpers can reach the current
     * instance.
     */
    private static volatile VisitedAreasService live;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocationGuard filter = new LocationGuard();
    private final LocationListener gps = new Listener(false);
    private final LocationListener network = new Listener(true);
    /**
     * Runs collect every five seconds on the main handler while active. cleanup removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!active) return;
            collect();
            if (active) handler.postDelayed(this, 5_000);
        }
    };

    private LocationManager locations;
    private boolean active;
    /**
     * The last seen state of the device location switch, which lets collect notice when location
     * goes from off to on.
     */
    private boolean locationEnabled;

    static boolean running() { return live != null && live.active; }

    /**
     * Starts at once if permission is held. Otherwise the prompt appears only if permissions were
     * never asked for before.
     */
    static void fromForeground(Activity activity) {
        if (!GuardVisitedAreas.enabled(activity)) return;
        if (LocationGuardService.canLocate(activity)) { start(activity); return; }
        if (!activity.getSharedPreferences("guard_visited_areas", MODE_PRIVATE)
                .getBoolean("asked", false)) requestPermission(activity);
    }

    static void requestPermission(Activity activity) {
        if (LocationGuardService.canLocate(activity)) { start(activity); return; }
        SharedPreferences preferences =
                activity.getSharedPreferences("guard_visited_areas", MODE_PRIVATE);
        boolean asked = preferences.getBoolean("asked", false);
        // If permissions were asked for before and Android shows no rationale, the app's settings
        // page opens instead of the dialog.
        if (asked && !activity.shouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        preferences.edit().putBoolean("asked", true).apply();
        String[] permissions = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS
        };
        // The notification permission exists only from API 33, so older versions request just the
        // two location permissions.
        activity.requestPermissions(Build.VERSION.SDK_INT >= 33 ? permissions
                : new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, PERMISSION);
    }

    static boolean start(Context context) {
        // An instance already running counts as success. Any RuntimeException from
        // startForegroundService is reported as false.
        if (running()) return true;
        if (!GuardVisitedAreas.enabled(context) || !LocationGuardService.canLocate(context))
            return false;
        try {
            return context.startForegroundService(new Intent(context, VisitedAreasService.class))
                    != null;
        } catch (RuntimeException ignored) { return false; }
    }

    static void stop(Context context) {
        // A live instance is finished directly, which also removes its listeners. Without one,
        // stopService is used.
        VisitedAreasService service = live;
        if (service != null) service.finish();
        else context.stopService(new Intent(context, VisitedAreasService.class));
    }

    @Override public void onCreate() {
        super.onCreate();
        locations = getSystemService(LocationManager.class);
        live = this;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action turns the option off and returns. A running instance then
        // stops on its next collect, which finds the option off.
        if (intent != null && STOP.equals(intent.getAction())) {
            GuardVisitedAreas.enabled(this, false);
            return START_NOT_STICKY;
        }
        // A repeated start while already active is ignored, so listeners are never registered
        // twice.
        if (active) return START_NOT_STICKY;
        try {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, GuardText.t("visited_title"),
                            NotificationManager.IMPORTANCE_LOW));
            // Tapping the notification opens LocationGuardActivity with guard_page set to 2.
            PendingIntent open = PendingIntent.getActivity(this, NOTICE,
                    new Intent(this, LocationGuardActivity.class)
                            .putExtra("guard_page", 2),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent stop = PendingIntent.getService(this, NOTICE,
                    new Intent(this, VisitedAreasService.class).setAction(STOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notice = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_car_status)
                    .setContentTitle("NoGpsNavigator · " + GuardText.t("visited_title"))
                    .setContentText(GuardText.t("visited_notification"))
                    .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
                    .setShowWhen(false).setCategory(Notification.CATEGORY_SERVICE)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .addAction(new Notification.Action.Builder(null,
                            GuardText.t("visited_stop"), stop).build())
                    .build();
            // From API 29 the location foreground service type is declared.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(NOTICE, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(NOTICE, notice);
            // Checked after entering the foreground, which the foreground start requires even
            // when the service stops right away.
            if (!GuardVisitedAreas.enabled(this) || !LocationGuardService.canLocate(this)
                    || locations == null) { finish(); return START_NOT_STICKY; }
            active = true;
            filter.start(SystemClock.elapsedRealtime());
            locationEnabled = locationOn();
            // Only providers the device has are requested: GPS every 5 s and network every 10 s,
            // with no minimum distance.
            if (locations.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000, 0f, gps,
                        Looper.getMainLooper());
            if (locations.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                locations.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10_000, 0f,
                        network, Looper.getMainLooper());
            // The first tick runs right away, then every five seconds.
            handler.post(tick);
        } catch (SecurityException ignored) { finish(); }
        catch (RuntimeException ignored) { finish(); }
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * On API 28+ this reads the global location switch. Older versions count location as on if
     * either the GPS or the network provider is enabled. Any failure counts as off.
     */
    private boolean locationOn() {
        try {
            if (Build.VERSION.SDK_INT >= 28) return locations.isLocationEnabled();
            return locations.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException ignored) { return false; }
    }

    private void collect() {
        if (!active) return;
        if (!GuardVisitedAreas.enabled(this) || !LocationGuardService.canLocate(this)) {
            finish(); return;
        }
        boolean on = locationOn();
        long monotonic = SystemClock.elapsedRealtime();
        // While location is off, the filter is cleared and nothing is recorded.
        if (!on) { filter.reset(); locationEnabled = false; return; }
        // On the first collect after location comes back, the filter restarts from now and nothing
        // is recorded in that cycle.
        if (!locationEnabled) {
            filter.start(monotonic);
            locationEnabled = true;
            return;
        }
        LocationGuardService.ViewState state = LocationGuardService.snapshot(this);
        // If LocationGuardService is running, its result is recorded. Otherwise this service's own
        // filter result for the current monotonic time is used.
        LocationGuard.Result result = state.running ? state.result : filter.current(monotonic);
        GuardVisitedAreas.record(this, result, monotonic);
    }

    private void cleanup() {
        active = false;
        // Removes the pending tick along with any other posted callbacks.
        handler.removeCallbacksAndMessages(null);
        if (locations != null) {
            try { locations.removeUpdates(gps); locations.removeUpdates(network); }
            catch (RuntimeException ignored) { }
        }
        filter.reset();
    }

    /**
     * Removes the notification and then stops the service. onDestroy runs cleanup again, which
     * does no harm.
     */
    private void finish() { cleanup(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }

    @Override public void onDestroy() {
        cleanup();
        // Cleared only if it still points here, so a newer instance is not lost.
        if (live == this) live = null;
        super.onDestroy();
    }

    private final class Listener implements LocationListener {
        private final boolean network;

        private Listener(boolean network) { this.network = network; }

        @Override public void onLocationChanged(Location location) {
            if (!active || location == null) return;
            // Fixes for which GuardMockProvider.own returns true are skipped.
            if (GuardMockProvider.own(location)) return;
            // A missing accuracy becomes NaN and a missing speed -1. Elapsed nanoseconds become
            // milliseconds, so 5_000_000_000 ns gives 5000. The network flag records which
            // listener got the fix.
            filter.receive(new LocationGuard.Fix(location.getLatitude(),
                    location.getLongitude(),
                    location.hasAccuracy() ? location.getAccuracy() : Float.NaN,
                    location.hasSpeed() ? location.getSpeed() : -1f,
                    location.getElapsedRealtimeNanos() / 1_000_000,
                    location.getTime(), network, location.isFromMockProvider()),
                    SystemClock.elapsedRealtime(), System.currentTimeMillis());
            collect();
        }
        /**
         * Provider changes rerun collect so that location turning on or off is seen at once.
         */
        @Override public void onProviderEnabled(String provider) { collect(); }
        @Override public void onProviderDisabled(String provider) { collect(); }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    }
}
