package il.dorreren;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * How this install was distributed: by the Play Store or as a self-hosted APK. It also holds the
 * build's access rule, settled once at start.
 */
final class Distribution {
    private static final String PLAY_STORE = "com.android.vending";
    private static volatile boolean access;

    /** True when the Play Store installed this app. Never throws: it runs at app start. */
    static boolean isPlay(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            String installer = Build.VERSION.SDK_INT >= 30
                    ? manager.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName()
                    : manager.getInstallerPackageName(context.getPackageName());
            return PLAY_STORE.equals(installer);
        } catch (PackageManager.NameNotFoundException | RuntimeException error) {
            return false;
        }
    }

    /** The installed version name, or the bundled one when the package cannot be read. */
    static String versionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            if (name != null && !name.isEmpty()) return name;
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) { }
        return UpdateConfig.VERSION_NAME;
    }

    /** Opens this app's Play listing, in the Play Store app or else on the web. */
    static void openPlayStore(Activity activity) {
        String id = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException noStore) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
            } catch (ActivityNotFoundException ignored) { }
        }
    }

    /** A closed-testing build has access only when the Play Store installed it. */
    static void installAccess(Application app) {
        access = !BuildConfig.CLOSED_TESTING || isPlay(app);
    }

    static boolean hasAccess(Context context) {
        return access;
    }

    private Distribution() {}
}
