package il.dorreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.offline.OfflineManager;
import org.maplibre.android.offline.OfflineRegion;
import org.maplibre.android.offline.OfflineRegionStatus;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J15: GuardAutoMaps keeps offline regions around the position, as the map page feeds it. */
@RunWith(RobolectricTestRunner.class)
public class GuardAutoMapsTest {
    private static final double LAT = 32.0853, LON = 34.7818;
    private final Context context = RuntimeEnvironment.getApplication();

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Before public void freeStorage() {
        Host.device();
    }

    private LocationGuard.Result healthy() {
        long now = SystemClock.elapsedRealtime();
        LocationGuard.Fix fix = new LocationGuard.Fix(LAT, LON, 8f, 0f, now, System.currentTimeMillis(), false, false);
        return new LocationGuard.Result(LocationGuard.State.HEALTHY, LocationGuard.Reason.NONE, fix, fix, null);
    }

    private List<OfflineRegion> regions() {
        List<OfflineRegion> found = new ArrayList<>();
        OfflineManager.getInstance(context).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override public void onList(OfflineRegion[] regions) { for (OfflineRegion region : regions) found.add(region); }
            @Override public void onError(String error) { throw new AssertionError(error); }
        });
        idle(1);
        return found;
    }

    private OfflineRegionStatus status(OfflineRegion region) {
        OfflineRegionStatus[] status = new OfflineRegionStatus[1];
        region.getStatus(new OfflineRegion.OfflineRegionStatusCallback() {
            @Override public void onStatus(OfflineRegionStatus value) { status[0] = value; }
            @Override public void onError(String error) { throw new AssertionError(error); }
        });
        idle(1);
        return status[0];
    }

    @Test public void regionsAroundAGoodFixAreSavedAndClearRemovesThem() throws Exception {
        AppPreferences.setLanguage(context, "en");
        GuardAutoMaps.update(context, true, healthy(), SystemClock.elapsedRealtime());
        idle(120);
        List<OfflineRegion> saved = regions();
        assertEquals(GuardAutoMapPolicy.around(LAT, LON).size(), saved.size());
        for (OfflineRegion region : saved) {
            JSONObject meta = new JSONObject(new String(region.getMetadata(), StandardCharsets.UTF_8));
            assertEquals("shaliah-auto-map-v1", meta.getString("kind"));
            assertTrue(status(region).isComplete());
        }
        assertTrue(GuardAutoMaps.summary(context).startsWith(GuardText.t("auto_ready")));

        GuardAutoMaps.clear(context);
        idle(5);
        assertTrue(regions().isEmpty());
        assertFalse(GuardAutoMaps.enabled(context));
        assertEquals(GuardText.t("auto_off"), GuardAutoMaps.summary(context));
    }

    @Test public void disabledCreatesNothing() {
        GuardAutoMaps.enabled(context, false);
        int before = regions().size();
        GuardAutoMaps.update(context, true, healthy(), SystemClock.elapsedRealtime());
        idle(30);
        assertEquals(before, regions().size());
    }
}
