/*
 * Stores the set of visited map tiles in private shared preferences and reports the recording
 * state. record reads the stored keys through GuardVisitedPolicy.clean, lets
 * GuardVisitedPolicy.remember add tiles around the latest fix, and writes the set back only when
 * it grew. Turning recording off also stops VisitedAreasService.
 */
package il.dorreren;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

final class GuardVisitedAreas {
    static final String PREFS = "guard_visited_areas";

    /**
     * Recording counts as on until it has been explicitly turned off.
     */
    static boolean enabled(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", true);
    }

    static void enabled(Context c, boolean v) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", v).apply();
        if (!v) VisitedAreasService.stop(c);
    }

    static SortedSet<String> cells(Context c) {
        Set<String> stored = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet("cells", Collections.emptySet());
        return GuardVisitedPolicy.clean(stored);
    }

    static void record(Context c, LocationGuard.Result result, long now) {
        if (!enabled(c)) return;
        SortedSet<String> cells = cells(c);
        if (GuardVisitedPolicy.remember(cells, result, now)) {
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putStringSet("cells", new HashSet<>(cells)).apply();
        }
    }

    static void clear(Context c) {
        enabled(c, false);
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("cells").apply();
    }

    static String summary(Context c) {
        int count = cells(c).size();
        // Checks run in order, so being off hides a missing permission, and a missing permission
        // hides whether the service is running.
        String state = !enabled(c) ? "visited_off"
                : !LocationGuardService.canLocate(c) ? "visited_permission"
                : VisitedAreasService.running() ? "visited_recording" : "visited_restart";
        return GuardText.t(state) + "\n" + GuardText.t("visited_count") + ": " + count
                + (count >= GuardVisitedPolicy.MAX_CELLS ? "\n" + GuardText.t("visited_limit") : "");
    }

    private GuardVisitedAreas() {}
}
