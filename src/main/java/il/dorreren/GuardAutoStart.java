/*
 * Starts location guarding once each time the app comes to the foreground, using activity
 * lifecycle callbacks registered by install(). The first activity started, when it is not a
 * configuration-change restart, sets pending, and each resume calls fromForeground(). That call
 * starts LocationGuardService when location is allowed; otherwise it asks for permission, but only
 * once ever, recorded in preferences. Permission results are passed back through
 * permissionResult(), which either retries the start or drops the pending start.
 */
package il.dorreren;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

final class GuardAutoStart implements Application.ActivityLifecycleCallbacks {
    /**
     * Request code matched in permissionResult() to tell this prompt apart from the other location
     * requests.
     */
    static final int PERMISSION = 725;

    private static GuardAutoStart instance;

    /**
     * Counts started activities; changingConfiguration remembers whether the last stop was a
     * configuration change.
     */
    private int started;
    private boolean changingConfiguration;
    private boolean pending;
    private boolean requesting;

    static void install(Application app) {
        instance = new GuardAutoStart();
        app.registerActivityLifecycleCallbacks(instance);
    }

    static void fromForeground(Activity activity) {
        GuardAutoStart a = instance;
        // pending is cleared only once the service is running or has just been started, so a
        // blocked or failed attempt is retried on the next resume.
        if (a == null || !a.pending || a.requesting
                || activity.isFinishing()
                || !Distribution.hasAccess(activity)
                || AppUpdates.blocking(activity)) return;
        if (!(activity instanceof LocationGuardActivity)) return;

        if (LocationGuardService.canLocate(activity)) {
            if (LocationGuardService.snapshot(activity).running
                    || LocationGuardService.start(activity))
                a.pending = false;
            return;
        }
        SharedPreferences p =
                activity.getSharedPreferences("location_guard", Context.MODE_PRIVATE);
        // After the single prompt, pending stays set but nothing more is asked.
        if (p.getBoolean("asked_location", false)) return;
        p.edit().putBoolean("asked_location", true).apply();
        a.requesting = true;
        activity.requestPermissions(Build.VERSION.SDK_INT >= 33
                        ? new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION,
                                Manifest.permission.POST_NOTIFICATIONS}
                        : new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                PERMISSION);
    }

    static void permissionResult(Activity activity, int request) {
        GuardAutoStart a = instance;
        if (a == null) return;
        // A grant retries the start, now that requesting is false, and starts the visited-areas
        // service; a denial drops this foreground's pending start.
        if (request == PERMISSION) {
            a.requesting = false;
            if (LocationGuardService.canLocate(activity)) {
                fromForeground(activity);
                VisitedAreasService.start(activity);
            } else a.pending = false;
            return;
        }
        // Results of the visited-areas and the main screen's location requests also count as having
        // asked, so no second prompt follows.
        if (request == VisitedAreasService.PERMISSION
                || request == LocationGuardActivity.LOCATION) {
            activity.getSharedPreferences("location_guard", Context.MODE_PRIVATE).edit()
                    .putBoolean("asked_location", true).apply();
            if (!LocationGuardService.canLocate(activity))
                a.pending = false;
        }
    }

    @Override public void onActivityStarted(Activity activity) {
        // On a rotation, the old activity's stop sets changingConfiguration and drops started to
        // 0. The new activity's start then finds 0 but does not set pending, and the flag is reset
        // afterwards.
        if (started++ == 0 && !changingConfiguration) pending = true;
        changingConfiguration = false;
    }

    @Override public void onActivityResumed(Activity activity) {
        fromForeground(activity);
    }

    @Override public void onActivityStopped(Activity activity) {
        changingConfiguration = activity.isChangingConfigurations();
        // The floor at zero absorbs stops that have no matching start.
        started = Math.max(0, started - 1);
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity a) {}
}
