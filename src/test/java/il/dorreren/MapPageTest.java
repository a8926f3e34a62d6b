/*
 * Drives the launched guard activity the way a user would, to check the map page, the maps page
 * and the services behind them. Each test starts from a screen that has already received good
 * fixes at one Tel Aviv point, so the camera, the visited-area cells and the automatic offline
 * regions all centre on it. The test switches pages by tag and presses buttons by their visible
 * text. After each action it advances the host clock so the queued work settles before the
 * assertions read map cameras, preferences, notifications or MapLibre's offline store. Host.finish
 * closes each test.
 */
package il.dorreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.offline.OfflineManager;
import org.maplibre.android.offline.OfflineRegion;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The map page and the maps page, as a user goes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostLocationManager.class)
public class MapPageTest {
    /**
     * The single position every fix in this class reports; camera targets are checked against it
     * within 1e-4 degrees, or 0.1 for a whole-area view.
     */
    private static final double LAT = 32.0853, LON = 34.7818;
    private ActivityController<LocationGuardActivity> screen;

    /**
     * Starts the activity, feeds good fixes at LAT/LON and gives them 1500 ms to reach the map
     * state, so every test begins with a known position.
     */
    @Before public void setUp() {
        screen = Host.start();
        Host.goodFixes(LAT, LON);
        Host.advance(1500);
    }

    @After public void tearDown() { Host.finish(); }

    private View root() { return screen.get().getWindow().getDecorView(); }

    /**
     * Finds the view showing exactly this text; the label doubles as the assertNotNull message, so
     * a missing button fails naming it rather than with a NullPointerException on performClick.
     */
    private void click(String label) {
        View view = Host.find(root(), label);
        assertNotNull(label, view);
        view.performClick();
        Host.advance(300);
    }

    /**
     * Page tabs are found by tag, not text, so they work in any interface language.
     */
    private void tab(String tag) {
        root().findViewWithTag(tag).performClick();
        Host.advance(300);
    }

    /**
     * getMapAsync delivers the map through a callback, so a one-element array carries it out of
     * the lambda; the 100 ms advance lets the callback run, and the result stays null if it has
     * not.
     */
    private MapLibreMap mapLibre() {
        MapLibreMap[] map = new MapLibreMap[1];
        Host.findType(root(), org.maplibre.android.maps.MapView.class).getMapAsync(value -> map[0] = value);
        Host.advance(100);
        return map[0];
    }

    @Test public void mapLibreAndYandexShowFollowAndZoomThePosition() {
        tab("tab_map");
        // The status line must name the provider and accuracy of the fixes fed in setUp before the
        // camera is checked.
        assertNotNull(Host.find(root(), "GPS · ± 8 m"));
        CameraPosition camera = mapLibre().getCameraPosition();
        assertEquals(LAT, camera.target.getLatitude(), 1e-4);
        // Following starts at zoom 16; one press of zoom in must give exactly 17.
        assertEquals(16, camera.zoom, 1e-6);
        click(GuardText.t("map_zoom_in"));
        assertEquals(17, mapLibre().getCameraPosition().zoom, 1e-6);
        click(GuardText.t("map_north"));
        assertNotNull(Host.find(root(), GuardText.t("map_course")));

        // Switching to the Yandex provider is persisted under provider in the guard_map
        // preferences; the 1500 ms let the Yandex view come up and centre on the same position.
        click(GuardText.t("map_yandex_provider"));
        Host.advance(1500);
        assertEquals("yandex", Host.app().getSharedPreferences("guard_map", 0).getString("provider", ""));
        com.yandex.mapkit.map.Map yandex = Host.findType(root(), com.yandex.mapkit.mapview.MapView.class).getMapWindow().getMap();
        assertEquals(LAT, yandex.getCameraPosition().getTarget().getLatitude(), 1e-4);
        click("Open in Yandex Maps ↗");
        // The external-app button must fire an ACTION_VIEW intent from this activity.
        Intent opened = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
    }

    @Test public void backOnTheMapPageShowsTheStatusPage() {
        // The predictive back path is only meaningful if the application opts into
        // OnBackInvokedCallback, so that is checked first.
        assertTrue(Host.app().getApplicationInfo().isOnBackInvokedCallbackEnabled());
        tab("tab_map");
        View status = root().findViewWithTag("status_card");
        assertFalse(status.isShown());
        // Invokes the topmost registered back callback directly, as the system would for a back
        // gesture, instead of sending a key event.
        root().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        assertTrue(status.isShown());
    }

    @Test public void visitedAreasAreRecordedCountedAndCleared() throws Exception {
        assertTrue(GuardVisitedAreas.enabled(Host.app()));
        VisitedAreasService service = Host.service(VisitedAreasService.class);
        assertNotNull(service);
        // One GPS fix at 8 m accuracy; after 6 s it must have produced exactly one visited cell.
        Host.fix(LocationManager.GPS_PROVIDER, LAT, LON, 8);
        Host.advance(6000);
        assertEquals(1, GuardVisitedAreas.cells(Host.app()).size());
        Notification notice = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's tap intent must open page 2 of the activity through the
        // guard_page extra.
        assertEquals(2, shadowOf(notice.contentIntent).getSavedIntent().getIntExtra("guard_page", 0));
        tab("tab_maps");
        click(GuardText.t("visited_clear"));
        // Clearing asks for confirmation; only the positive button empties the stored cells.
        Host.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(GuardVisitedAreas.cells(Host.app()).isEmpty());
        // The notification's first action, sent as a PendingIntent, must switch visited areas off.
        notice.actions[0].actionIntent.send();
        Host.advance(500);
        assertFalse(GuardVisitedAreas.enabled(Host.app()));
    }

    @Test public void offlineMapOfVisitedAreasDownloadsListsOpensAndDeletes() throws Exception {
        // Gives the visited-areas recording 6 s so the setUp position is stored before an offline
        // map of it is requested.
        Host.advance(6000);
        tab("tab_maps");
        click(GuardText.t("offline_download"));
        Host.dialogButton(AlertDialog.BUTTON_POSITIVE);
        Host.advance(5000);
        OfflineRegion[] regions = regions();
        // The stored region carries JSON metadata whose kind field must be shaliah-visited-map-v1,
        // marking it as the map of visited areas.
        assertEquals("shaliah-visited-map-v1", new JSONObject(new String(regions[0].getMetadata(), StandardCharsets.UTF_8)).getString("kind"));
        assertNotNull(findStatus(GuardText.t("offline_ready")));
        click(GuardText.t("offline_saved"));
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first saved region in the list dialog; its confirmation then opens it on the
        // map page.
        list.getListView().performItemClick(null, 0, 0);
        Host.advance(300);
        Host.dialogButton(AlertDialog.BUTTON_POSITIVE);
        Host.advance(500);
        assertEquals(View.VISIBLE, Host.find(root(), GuardText.t("map_zoom_in")).getVisibility());
        // The visited place is shown whole, not followed at street zoom.
        CameraPosition camera = mapLibre().getCameraPosition();
        assertEquals(LAT, camera.target.getLatitude(), 0.1);
        assertEquals(LON, camera.target.getLongitude(), 0.1);
        assertTrue(camera.zoom < 16);
        tab("tab_maps");
        click(GuardText.t("offline_saved"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Host.advance(300);
        // On the region's dialog the neutral button, then the positive button of the next dialog,
        // must end with the deleted status shown.
        Host.dialogButton(AlertDialog.BUTTON_NEUTRAL);
        Host.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(Host.find(root(), GuardText.t("offline_deleted")));
    }

    /** The offline regions the map keeps. */
    private static OfflineRegion[] regions() {
        // The list arrives by callback, so a one-element array holds it; the result is null if the
        // callback has not run within the 100 ms advance.
        OfflineRegion[][] regions = new OfflineRegion[1][];
        OfflineManager.getInstance(Host.app()).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override public void onList(OfflineRegion[] found) { regions[0] = found; }
            // A failed listing fails the test with the store's own error text.
            @Override public void onError(String error) { throw new AssertionError(error); }
        });
        Host.advance(100);
        return regions[0];
    }

    private TextView findStatus(String part) {
        return Host.findText(root(), part);
    }

    @Test public void automaticMapsAreKeptAroundThePositionUntilCleared() {
        tab("tab_map");
        Host.advance(5_000);
        // After 5 s on the map page the status must report exactly one automatically kept map.
        assertTrue(findStatus(GuardText.t("auto_saved") + ": 1") != null);
        tab("tab_maps");
        click(GuardText.t("auto_clear"));
        Host.dialogButton(AlertDialog.BUTTON_POSITIVE);
        Host.advance(2_000);
        // Clearing automatic maps also turns the feature off and shows the off label on the maps
        // page.
        assertFalse(GuardAutoMaps.enabled(Host.app()));
        assertNotNull(Host.find(root(), GuardText.t("auto_off")));
        // Turned off, new good fixes on the map page keep nothing.
        tab("tab_map");
        Host.goodFixes(LAT, LON);
        Host.advance(5_000);
        // No offline region may remain or be created after clearing, even with fresh good fixes.
        assertEquals(0, regions().length);
        assertNotNull(Host.find(root(), GuardText.t("auto_off")));
    }

    @Test public void withoutVisitedAreasTheDownloadSaysSo() {
        // Both disabling and clearing are needed so that no recorded cell is left for the download
        // to use.
        GuardVisitedAreas.enabled(Host.app(), false);
        GuardVisitedAreas.clear(Host.app());
        tab("tab_maps");
        click(GuardText.t("offline_download"));
        assertNotNull(findStatus(GuardText.t("visited_empty")));
    }
}
