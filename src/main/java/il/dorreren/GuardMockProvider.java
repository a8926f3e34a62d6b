/*
 * Runs a test location provider under the gps name, feeds it network-derived fixes and later
 * removes it. Ownership is persisted in shared preferences, so a later instance still knows the
 * provider was added by this code. publish and suspend first claim the provider: claim records
 * ownership before addTestProvider and rolls the record back when the add fails. release removes
 * the provider, checks that the native provider is back and that no tagged fix remains, then
 * clears the record. Each step rechecks the mock-location app op, and every failure clears
 * publishing and stores a Failure that callers read through failure().
 */
package il.dorreren;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.provider.ProviderProperties;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

final class GuardMockProvider {
    /**
     * Extras key set to true on each published Location; own() uses it together with
     * isFromMockProvider to recognise fixes written here.
     */
    static final String TAG = "nogpsnavigator_guard";

    static boolean permitted(Context context) {
        return appOpsMode(context) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Describes the last failed call. publish, suspend and release clear it first, so a null value
     * after one of them means that call did not fail.
     */
    static final class Failure {
        final String operation;
        final String stage;
        final String detail;
        final int appOpsMode;

        Failure(String operation, String stage, String detail, int appOpsMode) {
            this.operation = operation;
            this.stage = stage;
            this.detail = detail;
            this.appOpsMode = appOpsMode;
        }
    }

    /**
     * Used when AppOpsManager is missing or throws; it is not MODE_ALLOWED, so authorization
     * fails.
     */
    private static final int UNKNOWN_APP_OP = -1;

    private final Context context;
    private final LocationManager manager;
    private final SharedPreferences prefs;
    private Failure failure;
    /**
     * True only after a successful, still-authorized write; it lets publish skip re-enabling the
     * provider.
     */
    boolean publishing;
    /**
     * True once this instance has added or adopted the provider.
     */
    boolean active;

    GuardMockProvider(Context context) {
        this.context = context;
        manager = context.getSystemService(LocationManager.class);
        prefs = context.getSharedPreferences("location_guard", Context.MODE_PRIVATE);
    }

    private static int appOpsMode(Context context) {
        try {
            AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
            return appOps == null ? UNKNOWN_APP_OP
                    : appOps.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION,
                            Process.myUid(), context.getPackageName());
        } catch (RuntimeException e) {
            return UNKNOWN_APP_OP;
        }
    }

    Failure failure() {
        return failure;
    }

    boolean ownsProvider() {
        // The persisted flag covers a provider added by an earlier instance that never released
        // it.
        return active || prefs.getBoolean("owns_gps_provider", false);
    }

    boolean publish(LocationGuard.Fix fix) {
        failure = null;
        if (manager == null)
            return failed("publish", "manager", "unavailable");
        // Only a fix marked network and not mock is accepted.
        if (fix == null || fix.mock || !fix.network)
            return failed("publish", "input", "invalid_source");
        if (!authorized("publish", "before_claim") || !claim("publish")) return false;
        if (!publishing) {
            try {
                manager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
            } catch (RuntimeException e) {
                return failedSetter("publish", "enable", e);
            }
        }
        if (!authorized("publish", "before_write")) return false;
        try {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(fix.latitude);
            location.setLongitude(fix.longitude);
            location.setAccuracy(fix.accuracy);
            // Speeds outside 0 to 55 are left unset rather than clamped. Bearing is kept only with
            // a non-negative speed, so a NaN speed also drops the bearing.
            if (Float.isFinite(fix.speed) && fix.speed >= 0 && fix.speed <= 55)
                location.setSpeed(fix.speed);
            if (Float.isFinite(fix.bearing) && fix.speed >= 0) location.setBearing(fix.bearing);
            // Milliseconds to nanoseconds; for example 5000 ms gives 5,000,000,000 ns.
            location.setElapsedRealtimeNanos(fix.elapsedMs * 1_000_000L);
            location.setTime(fix.wallMs);
            Bundle extras = new Bundle();
            extras.putBoolean(TAG, true);
            location.setExtras(extras);
            manager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location);
        } catch (RuntimeException e) {
            return failedSetter("publish", "write", e);
        }
        // publishing becomes true only if the app op still allows mocking after the write.
        return publishing = authorized("publish", "after_write");
    }

    /**
     * The flag is committed before addTestProvider, so a process dying between the two steps
     * leaves the flag set and a later release can still remove the provider. owned records whether
     * the flag was already set, which decides whether an existing provider is adopted.
     */
    private boolean claim(String operation) {
        if (active) return true;
        boolean owned;
        try {
            owned = prefs.getBoolean("owns_gps_provider", false);
            if (!prefs.edit().putBoolean("owns_gps_provider", true).commit())
                return failed(operation, "claim_persist", "commit_failed");
        } catch (RuntimeException e) {
            return failed(operation, "claim_persist", e);
        }
        try {
            manager.addTestProvider(
                    LocationManager.GPS_PROVIDER,
                    false, false, false, false,
                    false, false, false,
                    ProviderProperties.POWER_USAGE_LOW,
                    ProviderProperties.ACCURACY_FINE);
        } catch (IllegalArgumentException e) {
            // addTestProvider rejects a name that already exists. That is accepted only when an
            // earlier run had already recorded ownership; otherwise the flag saved above is
            // dropped again, as after any other failed add.
            if (!owned) {
                prefs.edit().remove("owns_gps_provider").commit();
                return failed(operation, "claim", e);
            }
        } catch (RuntimeException e) {
            if (!owned) prefs.edit().remove("owns_gps_provider").commit();
            return failed(operation, "claim", e);
        }
        // active is set only if mocking is still allowed after the add.
        return active = authorized(operation, "after_claim");
    }

    /**
     * Keeps the provider claimed but disabled, whereas release removes it.
     */
    boolean suspend() {
        failure = null;
        publishing = false;
        if (manager == null) return failed("suspend", "manager", "unavailable");
        if (!authorized("suspend", "before_claim") || !claim("suspend")) return false;
        try {
            manager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, false);
        } catch (RuntimeException e) {
            return failedSetter("suspend", "suspend", e);
        }
        return authorized("suspend", "after_suspend");
    }

    boolean release() {
        failure = null;
        publishing = false;
        // Nothing to undo when neither this instance nor the persisted flag owns the provider.
        if (!ownsProvider()) return true;
        if (manager == null) return failed("release", "manager", "unavailable");
        if (!authorized("release", "before_remove")) return false;
        try {
            // An IllegalArgumentException here is not treated as failure; the checks below decide
            // the outcome.
            manager.removeTestProvider(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException ignored) {
            // Confirm the resulting platform state below.
        } catch (RuntimeException e) {
            return failed("release", "remove", e);
        }
        if (!authorized("release", "after_remove")) return false;
        try {
            if (!nativeProviderRestored())
                return failed("release", "verify_restore", "native_provider_unconfirmed");
            try {
                if (own(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)))
                    return failed("release", "verify_restore", "own_fix_retained");
            } catch (SecurityException | IllegalArgumentException ignored) {
                // An unreadable last location counts as not retained.
            }
        } catch (RuntimeException e) {
            return failed("release", "verify_restore", e);
        }
        try {
            if (!prefs.edit().remove("owns_gps_provider").commit()) {
                // active stays true so ownsProvider still reports ownership and a later release
                // retries.
                active = true;
                return failed("release", "clear_ownership", "commit_failed");
            }
        } catch (RuntimeException e) {
            return failed("release", "clear_ownership", e);
        }
        active = false;
        return true;
    }

    private boolean authorized(String operation, String stage) {
        int mode = appOpsMode(context);
        return mode == AppOpsManager.MODE_ALLOWED || failed(operation, "app_ops", stage, mode);
    }

    private boolean failedSetter(String operation, String stage, RuntimeException e) {
        // Clearing active makes the next publish or suspend run claim again, adding or adopting
        // the provider anew.
        if (e instanceof IllegalArgumentException) active = false;
        return failed(operation, stage, e);
    }

    private boolean failed(String operation, String stage, RuntimeException e) {
        return failed(operation, stage, e.getClass().getSimpleName());
    }

    private boolean failed(String operation, String stage, String detail) {
        return failed(operation, stage, detail, appOpsMode(context));
    }

    /**
     * Always returns false, so callers can return its result directly.
     */
    private boolean failed(String operation, String stage, String detail, int appOpsMode) {
        publishing = false;
        failure = new Failure(operation, stage, detail, appOpsMode);
        return false;
    }

    // The gps provider counts as native when absent or when its properties differ from the mock's.
    private boolean nativeProviderRestored() {
        if (!manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) return true;
        // From Android 12 the properties come from ProviderProperties and earlier from
        // LocationProvider. Any difference from the mock's all-false flags, low power and fine
        // accuracy means the native provider is back; missing properties count as unconfirmed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ProviderProperties properties =
                    manager.getProviderProperties(LocationManager.GPS_PROVIDER);
            if (properties == null) return false;
            return properties.hasNetworkRequirement() || properties.hasSatelliteRequirement()
                    || properties.hasCellRequirement() || properties.hasMonetaryCost()
                    || properties.hasAltitudeSupport() || properties.hasSpeedSupport()
                    || properties.hasBearingSupport()
                    || properties.getPowerUsage() != ProviderProperties.POWER_USAGE_LOW
                    || properties.getAccuracy() != ProviderProperties.ACCURACY_FINE;
        }
        LocationProvider provider =
                manager.getProvider(LocationManager.GPS_PROVIDER);
        if (provider == null) return false;
        return provider.requiresNetwork() || provider.requiresSatellite()
                || provider.requiresCell() || provider.hasMonetaryCost()
                || provider.supportsAltitude() || provider.supportsSpeed()
                || provider.supportsBearing()
                || provider.getPowerRequirement() != Criteria.POWER_LOW
                || provider.getAccuracy() != Criteria.ACCURACY_FINE;
    }

    /**
     * A location counts as written here only if it is mock-flagged and carries TAG as true; null
     * or untagged locations return false.
     */
    static boolean own(Location location) {
        return location != null && location.isFromMockProvider()
                && location.getExtras() != null && location.getExtras().getBoolean(TAG, false);
    }
}
