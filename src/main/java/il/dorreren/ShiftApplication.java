/*
 * Sets up app-wide components once when the process starts, and re-applies preferences when the
 * device configuration changes.
 */
package il.dorreren;

import android.app.Application;
import android.content.res.Configuration;

public final class ShiftApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // Preferences are initialized before every other startup step, and the remaining
        // components start in this fixed order.
        AppPreferences.initialize(this);
        Distribution.installAccess(this);
        AppUpdates.install(this);
        TeamSharing.install(this);
        GuardYandexMap.prepare();
        LocationGuardService.recover(this);
        GuardAutoStart.install(this);
    }

    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Preferences are re-applied after a configuration change such as a locale change.
        AppPreferences.initialize(this);
    }
}
