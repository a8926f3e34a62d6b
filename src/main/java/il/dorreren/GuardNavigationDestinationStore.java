/*
 * Persists at most one navigation destination in private shared preferences. read validates every
 * field and clears the store on bad or unreadable data. write trims and truncates the fields, or
 * clears the store when the point or the name is unusable. clear removes every key.
 */
package il.dorreren;

import android.content.Context;
import android.content.SharedPreferences;

import com.yandex.mapkit.geometry.Point;

/** Small private cache for the current in-app navigation destination. */
final class GuardNavigationDestinationStore {
    static final String PREFS = "guard_navigation_destination";

    private final SharedPreferences preferences;

    GuardNavigationDestinationStore(Context source) {
        preferences = source.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    GuardRouteController.Destination read() {
        try {
            // The "saved" flag separates a stored destination from an empty store.
            if (!preferences.getBoolean("saved", false)) return null;
            String name = preferences.getString("name", "");
            String address = preferences.getString("address", "");
            // Coordinates are stored as raw double bits; a missing key yields NaN, which fails the
            // validity check.
            double latitude = Double.longBitsToDouble(preferences.getLong(
                    "latitude", Double.doubleToLongBits(Double.NaN)));
            double longitude = Double.longBitsToDouble(preferences.getLong(
                    "longitude", Double.doubleToLongBits(Double.NaN)));
            if (!GuardRoutePlan.valid(latitude, longitude) || name == null || name.isEmpty()
                    || name.length() > 200 || address == null || address.length() > 500) {
                clear();
                return null;
            }
            return new GuardRouteController.Destination(name, address, new Point(latitude, longitude));
        } catch (RuntimeException ignored) {
            clear();
            return null;
        }
    }

    void write(GuardRouteController.Destination destination) {
        if (destination == null || destination.point == null
                || !GuardRoutePlan.valid(destination.point.getLatitude(), destination.point.getLongitude())) {
            clear();
            return;
        }
        String name = bounded(destination.name, 200);
        String address = bounded(destination.address, 500);
        if (name.isEmpty()) {
            clear();
            return;
        }

        // Clearing first leaves no stale keys behind; apply writes asynchronously.
        preferences.edit()
                .clear()
                .putBoolean("saved", true)
                .putString("name", name)
                .putString("address", address)
                .putLong("latitude", Double.doubleToLongBits(destination.point.getLatitude()))
                .putLong("longitude", Double.doubleToLongBits(destination.point.getLongitude()))
                .apply();
    }

    void clear() {
        preferences.edit().clear().apply();
    }

    /**
     * Trims, then truncates; a 250-character trimmed name keeps its first 200 characters.
     */
    private static String bounded(String value, int maxCharacters) {
        String normalized = value == null ? "" : value.trim();
        return normalized.length() > maxCharacters ? normalized.substring(0, maxCharacters) : normalized;
    }
}
