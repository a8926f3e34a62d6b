/*
 * Follows the activity lifecycle to put UpdateActivity in front of LocationGuardActivity screens
 * whenever UpdateClient reports a required update. install builds the single instance, registers
 * it and hands enforce to the client through attach; enforce also runs on each app-screen resume.
 * checkPending allows one update check per launch, opening marks an update screen already on its
 * way, and a launch resets when screens move to another task or the last tracked screen finishes.
 */
package il.dorreren;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

final class AppUpdates implements Application.ActivityLifecycleCallbacks {
    static final String STARTUP = "startup_update_check";

    private static AppUpdates instance;
    private final UpdateClient client;
    private WeakReference<Activity> foreground = new WeakReference<>(null);
    private int started;
    private boolean opening;
    private boolean checkPending = true;
    private int launchTaskId = -1;
    private final Set<Activity> screens = Collections.newSetFromMap(new WeakHashMap<>());

    private AppUpdates(Application app) {
        client = UpdateClient.get(app);
        client.attach(this::enforce);
    }

    static void install(Application app) {
        instance = new AppUpdates(app);
        app.registerActivityLifecycleCallbacks(instance);
    }

    static boolean blocking(Context context) {
        return instance != null && instance.client.channelConfigured() && instance.client.required();
    }

    /**
     * Registers the screen first, so a task change seen here resets the flag before it is read;
     * then it consumes the flag, so only the first call per launch can return true, and only with
     * a channel configured.
     */
    static boolean takeLaunchCheck(Activity activity) {
        if (instance == null)
            return false;
        instance.rememberScreen(activity);
        if (!instance.checkPending)
            return false;
        instance.checkPending = false;
        return instance.client.channelConfigured();
    }

    private boolean appScreen(Activity activity) {
        return activity instanceof LocationGuardActivity;
    }

    /**
     * Bails out unless a live app screen is in front and the update is required; opening stops
     * repeat starts until UpdateActivity starts or is destroyed, or a new launch begins.
     */
    private void enforce() {
        Activity activity = foreground.get();
        if (activity == null || !appScreen(activity) || activity.isFinishing() || opening || !client.required())
            return;
        opening = true;
        activity.startActivity(new Intent(activity, UpdateActivity.class)
            .putExtra(STARTUP, true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        activity.overridePendingTransition(0, 0);
    }

    @Override public void onActivityStarted(Activity activity) {
        started++;
        if (activity instanceof UpdateActivity)
            opening = false;
    }

    @Override public void onActivityResumed(Activity activity) {
        foreground = new WeakReference<>(activity);
        if (!appScreen(activity))
            return;
        // Checks only on the launch's first app-screen resume, and skips the check while the
        // client is READY or busy.
        if (takeLaunchCheck(activity) && client.state != UpdateClient.State.READY && !client.busy())
            client.check();
        enforce();
    }

    @Override public void onActivityPaused(Activity activity) {
        if (foreground.get() == activity)
            foreground.clear();
    }

    @Override public void onActivityStopped(Activity activity) {
        started = Math.max(0, started - 1);
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {
        rememberScreen(activity);
    }

    private void rememberScreen(Activity activity) {
        if (!appScreen(activity) && !(activity instanceof UpdateActivity))
            return;
        int task = activity.getTaskId();
        if (task >= 0) {
            // Screens appearing in a different task count as a fresh launch, e.g. launchTaskId 12
            // and task 15 set checkPending again.
            if (launchTaskId >= 0 && launchTaskId != task)
                newLaunch();
            launchTaskId = task;
        }
        screens.add(activity);
    }
    @Override public void onActivityDestroyed(Activity activity) {
        if (foreground.get() == activity)
            foreground.clear();
        if (activity instanceof UpdateActivity)
            opening = false;
        // Losing the last tracked screen to a real finish, not to a configuration change such as
        // rotation, also begins a new launch.
        if (screens.remove(activity) && screens.isEmpty() && activity.isFinishing() && !activity.isChangingConfigurations())
            newLaunch();
    }

    private void newLaunch() {
        checkPending = true;
        opening = false;
    }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
