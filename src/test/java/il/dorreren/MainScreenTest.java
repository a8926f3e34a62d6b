/*
 * Runs LocationGuardActivity from its launcher intent under the real ShiftApplication, with
 * HostLocationManager shadowing location. Host.device resets the device and process before each
 * test, and Host.finish stops the guard and destroys services after it. Host.advance moves the
 * clock and starts or stops any services the app requested meanwhile. Fixes go in through Host.fix
 * and goodFixes. Results are read from views found by tag, from notification 719, from the
 * "location_guard" preferences and from LocationGuardService.snapshot.
 */
package il.dorreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The main screen from the launcher, under the real ShiftApplication. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostLocationManager.class)
public class MainScreenTest {
    /**
     * FAR is the latitude offset jump uses to move GPS away from the network position.
     */
    private static final double LAT = 32.0853, LON = 34.7818, FAR = 0.045;

    @Before public void setUp() {
        Host.device();
        // English is set after device(), whose process restart runs ShiftApplication.onCreate, so
        // assertions can compare with GuardText in English.
        AppPreferences.setLanguage(Host.app(), "en");
    }

    /**
     * Stopping the guard and destroying every service keeps running services from leaking into the
     * next test.
     */
    @After public void tearDown() { Host.finish(); }

    private static String text(ActivityController<LocationGuardActivity> screen, String tag) {
        return ((TextView) screen.get().getWindow().getDecorView().findViewWithTag(tag)).getText().toString();
    }

    private static void click(ActivityController<LocationGuardActivity> screen, String tag) {
        screen.get().getWindow().getDecorView().findViewWithTag(tag).performClick();
        // advance(0) runs posted work and handles service starts without moving the clock.
        Host.advance(0);
    }

    /** Network and GPS agree: three clean fixes over two seconds. */
    private static void healthyFixes() {
        Host.goodFixes(LAT, LON);
        // Lets one more second pass after the third GPS fix before the caller asserts.
        Host.advance(1000);
    }

    /** GPS jumps 5 km while the network stays: the guard blocks it. */
    private static void jump() {
        // Three rounds, each a far GPS fix and then a network fix at LAT half a second later, make
        // 3 s of disagreement; LocationGuardTest shows this pattern ending in FALLBACK with reason
        // JUMP after HEALTHY.
        for (int i = 0; i < 3; i++) {
            Host.fix(LocationManager.GPS_PROVIDER, LAT + FAR, LON, 8);
            Host.advance(500);
            Host.fix(LocationManager.NETWORK_PROVIDER, LAT, LON, 40);
            Host.advance(500);
        }
        Host.advance(1000);
    }

    private static Notification guardNotification() {
        // The guard's notification is looked up by id 719, the id the service also uses for its
        // foreground start.
        return shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(719);
    }

    @Test public void launcherOpensTheFourPagesUnderShiftApplication() {
        assertTrue(Host.app() instanceof ShiftApplication);
        ActivityController<LocationGuardActivity> screen = Host.launch();
        // Each page opens once, ending on settings, where the admin entry must be visible.
        for (String tab : new String[]{"tab_status", "tab_map", "tab_maps", "tab_settings"}) click(screen, tab);
        assertEquals(View.VISIBLE, screen.get().getWindow().getDecorView().findViewWithTag("admin_open").getVisibility());
        click(screen, "tab_status");
        // No permission was granted here, so the guard stays off and the button offers to start.
        assertEquals(GuardText.t("off"), text(screen, "status_title"));
        assertEquals(GuardText.t("start"), text(screen, "protection"));
    }

    /** The user answers the permission prompt: every permission it asked for granted or denied. */
    private static void answer(ActivityController<LocationGuardActivity> screen, ShadowActivity.PermissionsRequest asked, int result) {
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        // The result goes straight to the activity with the prompt's own request code and
        // permission list.
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        Host.advance(1000);
    }

    @Test public void firstResumeAsksForLocationAndAGrantStartsTheGuard() {
        ActivityController<LocationGuardActivity> screen = Host.launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        assertEquals(725, asked.requestCode);
        // The grant is recorded in the app's permission state first, because the result array
        // given to the activity does not change that state.
        Host.grant();
        answer(screen, asked, PackageManager.PERMISSION_GRANTED);
        assertTrue(LocationGuardService.snapshot(screen.get()).running);
    }

    @Test public void aDeniedFirstPromptIsNotAskedAgain() {
        ActivityController<LocationGuardActivity> screen = Host.launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        answer(screen, asked, PackageManager.PERMISSION_DENIED);
        // A pause and resume would show the prompt again if the app asked again; assertSame proves
        // no new request was made.
        screen.pause().resume();
        Host.advance(0);
        assertSame(asked, shadowOf(screen.get()).getLastRequestedPermission());
        assertFalse(LocationGuardService.snapshot(screen.get()).running);
    }

    @Test public void visitedAreasAllowAsksWith724() {
        ActivityController<LocationGuardActivity> screen = Host.launch();
        click(screen, "tab_maps");
        View allow = null;
        // Searches the touchable views for the one whose text is the "visited_allow" label; the
        // last match wins.
        for (View view : screen.get().getWindow().getDecorView().getTouchables())
            if (view instanceof TextView && GuardText.t("visited_allow").contentEquals(((TextView) view).getText())) allow = view;
        allow.performClick();
        // The visited-areas prompt uses code 724, distinct from the 725 of the first-launch
        // location prompt.
        assertEquals(724, shadowOf(screen.get()).getLastRequestedPermission().requestCode);
    }

    @Test public void buttonAndNotificationStopStartAndStopTheGuard() throws Exception {
        Host.grant();
        ActivityController<LocationGuardActivity> screen = Host.launch();
        // Location is granted before launch, so the guard starts by itself; the extra second lets
        // Host.advance start the service.
        Host.advance(1000);
        assertTrue(LocationGuardService.snapshot(screen.get()).running);
        assertEquals(GuardText.t("stop"), text(screen, "protection"));
        assertEquals(LocationGuardService.snapshot(screen.get()).title(), guardNotification().extras.getString(Notification.EXTRA_TEXT));
        healthyFixes();
        assertEquals("GPS is OK", guardNotification().extras.getString(Notification.EXTRA_TEXT));
        // The notification's first action stops the guard; send fires its PendingIntent as a tap
        // would.
        guardNotification().actions[0].actionIntent.send();
        Host.advance(1000);
        assertFalse(LocationGuardService.snapshot(screen.get()).running);
        // The protection button toggles: the first click starts the stopped guard and the second
        // stops it again.
        click(screen, "protection");
        Host.advance(1000);
        assertTrue(LocationGuardService.snapshot(screen.get()).running);
        click(screen, "protection");
        Host.advance(1000);
        assertFalse(LocationGuardService.snapshot(screen.get()).running);
        assertEquals(GuardText.t("start"), text(screen, "protection"));
    }

    /** An earlier process left its provider and the mock location permission was taken back since. */
    @Test public void aLeftoverProviderThatCannotBeReleasedStopsTheGuardAfterItsForegroundStart() {
        Host.grant();
        // Marks that an earlier process still owns the GPS test provider.
        Host.app().getSharedPreferences("location_guard", 0).edit().putBoolean("owns_gps_provider", true).commit();
        // The mock-location op is denied, so that provider cannot be removed.
        Host.app().getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), Host.app().getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(LocationGuardService.start(Host.app()));
        // The service is built by hand from the queued start intent, because Host.advance would
        // destroy a service that stopped itself before the test could inspect it.
        ServiceController<LocationGuardService> service = Robolectric.buildService(LocationGuardService.class, shadowOf(Host.app()).getNextStartedService()).create().startCommand(0, 1);
        // The service still went to the foreground with notification 719 before it stopped itself
        // with the issue "cleanup".
        assertEquals(719, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("cleanup", LocationGuardService.snapshot(Host.app()).issue);
        service.destroy();
    }

    @Test public void withoutTheBuildsAccessStartOpensThePlayListing() throws Exception {
        // As ShiftApplication settles it for a closed-testing build that the Play Store did not install.
        Field access = Distribution.class.getDeclaredField("access");
        access.setAccessible(true);
        // Distribution.access is a static field, set false here to play a build without access.
        access.set(null, false);
        Host.grant();
        ActivityController<LocationGuardActivity> screen = Host.launch();
        click(screen, "protection");
        Host.advance(1000);
        assertFalse(LocationGuardService.snapshot(screen.get()).running);
        // Instead of starting the guard, the button opens the market details URI of this package.
        assertEquals("market://details?id=" + Host.app().getPackageName(), shadowOf(screen.get()).getNextStartedActivity().getDataString());
    }

    /** A sound of the app's raw resources, as the media player is given it. */
    private static DataSource raw(int id) throws Exception {
        // Builds the same DataSource the media player receives, keyed by the resource's file
        // descriptor and start offset.
        try (AssetFileDescriptor sound = Host.app().getResources().openRawResourceFd(id)) {
            return DataSource.toDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
        }
    }

    @Test public void statusCardShowsHealthyThenTheRejectedJumpWithTheirSounds() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // With this transform a DataSource's key becomes "raw@" plus the offset, so sounds compare
        // equal by their place in the raw resources.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        // Records every source the player is given, in order, and returns default media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> { played.add(source); return new ShadowMediaPlayer.MediaInfo(); });
        Host.grant();
        ActivityController<LocationGuardActivity> screen = Host.launch();
        healthyFixes();
        assertEquals("GPS is OK", text(screen, "status_title"));
        assertEquals(GuardText.t("dashboard_healthy_note"), text(screen, "status_note"));
        // After the healthy fixes only the success sound has played.
        assertEquals(List.of(raw(R.raw.guard_success)), played);
        jump();
        assertEquals(GuardText.t("dashboard_suspect"), text(screen, "status_title"));
        assertEquals("GPS · " + GuardText.t("source_rejected"), text(screen, "status_gps"));
        assertTrue(text(screen, "status_network").contains(GuardText.t("source_approximate")));
        // The jump appends the alarm sound after the success sound.
        assertEquals(List.of(raw(R.raw.guard_success), raw(R.raw.guard_alarm)), played);
    }

    /** The user makes the app the mock location app and turns output for other navigators on. */
    private static ActivityController<LocationGuardActivity> outputForOtherNavigators() {
        Host.grant();
        // Allowing the mock-location op lets the app publish through the GPS test provider.
        Host.app().getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), Host.app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        ActivityController<LocationGuardActivity> screen = Host.launch();
        click(screen, "tab_settings");
        click(screen, "external");
        return screen;
    }

    @Test public void switchPublishesTheNetworkPositionAsGpsAndOffReleasesIt() {
        ActivityController<LocationGuardActivity> screen = outputForOtherNavigators();
        LocationManager locations = Host.app().getSystemService(LocationManager.class);
        List<Location> navigator = new ArrayList<>();
        // This listener plays another navigator, receiving what the GPS provider delivers, mock
        // fixes included.
        locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, navigator::add, Looper.getMainLooper());
        healthyFixes();
        jump();
        assertEquals(NavigatorText.t("external_active"), text(screen, "external_status"));
        Location published = navigator.get(navigator.size() - 1);
        // The published fix carries the network position (LAT), not the rejected GPS position at
        // LAT + FAR, and GuardMockProvider.own recognizes it as the app's own.
        assertEquals(LAT, published.getLatitude(), 1e-6);
        assertTrue(GuardMockProvider.own(published));
        click(screen, "external");
        Host.advance(1000);
        // After one second for the release, the count must not grow over the next three seconds.
        int received = navigator.size();
        Host.advance(3000);
        assertEquals(received, navigator.size());
        assertEquals(NavigatorText.t("external_off"), text(screen, "external_status"));
        // Releasing the provider clears the ownership flag that a later process would otherwise
        // clean up.
        assertFalse(Host.app().getSharedPreferences("location_guard", 0).getBoolean("owns_gps_provider", false));
    }

    /** An NMEA sentence with its checksum. */
    private static String nmea(String body) {
        // The checksum XORs every character of the body, the part between "$" and "*", and is
        // written as two uppercase hex digits.
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return String.format(java.util.Locale.ROOT, "$%s*%02X", body, sum);
    }

    @Test public void agreeingNmeaWhilePublishingReleasesTheMockProviderForRecovery() throws InterruptedException {
        ActivityController<LocationGuardActivity> screen = outputForOtherNavigators();
        healthyFixes();
        jump();
        assertTrue(LocationGuardService.snapshot(Host.app()).publishing);
        LocationManager locations = Host.app().getSystemService(LocationManager.class);
        // One agreeing pair a second, by the receiver's clock, which is the real one here.
        for (int i = 0; i < 5; i++) {
            // Thread.sleep moves the real clock by a second; Host.advance below moves the looper's
            // clock by the same second.
            Thread.sleep(1000);
            Host.fix(LocationManager.NETWORK_PROVIDER, LAT, LON, 40);
            long wall = System.currentTimeMillis();
            // hhmmss.00 in UTC from epoch milliseconds; for example, 90,061,000 ms gives hour 25 %
            // 24 = 1, minute 1 and second 1, so "010101.00".
            String time = String.format(java.util.Locale.ROOT, "%02d%02d%02d.00", wall / 3_600_000 % 24, wall / 60_000 % 60, wall / 1000 % 60);
            // The matching ddMMyy date in UTC, as the RMC sentence carries it.
            String date = new java.text.SimpleDateFormat("ddMMyy", java.util.Locale.ROOT) {{ setTimeZone(java.util.TimeZone.getTimeZone("UTC")); }}.format(new java.util.Date(wall));
            // NMEA gives degrees and minutes: 3205.118 N is 32 + 5.118 / 60 = 32.0853 = LAT, and
            // 03446.908 E is 34 + 46.908 / 60 = 34.7818 = LON, so each sentence agrees with the
            // network fix.
            shadowOf(locations).simulateNmeaMessage(nmea("GPGGA," + time + ",3205.118,N,03446.908,E,1,08,0.9,10.0,M,0.0,M,,"), wall);
            // The RMC sentence carries the same time and position with status A, marking it valid.
            shadowOf(locations).simulateNmeaMessage(nmea("GPRMC," + time + ",A,3205.118,N,03446.908,E,0.0,0.0," + date + ",,,A"), wall);
            Host.advance(1000);
        }
        LocationGuardService.ViewState state = LocationGuardService.snapshot(Host.app());
        assertFalse(state.publishing);
        assertFalse(Host.app().getSharedPreferences("location_guard", 0).getBoolean("owns_gps_provider", false));
        // After five agreeing pairs the app stops publishing, releases the provider and the guard
        // starts recovering.
        assertEquals(LocationGuard.Reason.RECOVERING, state.result.reason);
    }

    @Test public void diagnosticsShareAZipServedByTheProvider() throws Exception {
        Host.grant();
        ActivityController<LocationGuardActivity> screen = Host.launch();
        healthyFixes();
        click(screen, "diagnostics");
        Intent chooser = null;
        // The zip is built off the main thread, so the test polls up to 50 times, 100 ms apart,
        // idling the main looper until the chooser starts.
        for (int i = 0; i < 50 && chooser == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            chooser = shadowOf(screen.get()).getNextStartedActivity();
        }
        assertNotNull(chooser);
        // The chooser wraps the send intent under EXTRA_INTENT, and the file's URI is that
        // intent's EXTRA_STREAM.
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("il.nogpsnavigator.diagnostics", uri.getAuthority());
        List<String> names = new ArrayList<>();
        // Reads the zip back through the app's content provider and collects the entry names.
        try (InputStream in = Host.app().getContentResolver().openInputStream(uri); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) names.add(entry.getName());
        }
        // The list of names is the failure message, so a missing entry shows what the zip held
        // instead.
        assertTrue(names.toString(), names.contains("device.json"));
    }

    @Test public void comparisonScreenShowsBothSources() {
        Host.grant();
        ActivityController<LocationGuardActivity> screen = Host.launch();
        healthyFixes();
        click(screen, "compare");
        Intent opened = shadowOf(screen.get()).getNextStartedActivity();
        // The started intent is only recorded, so the comparison activity is built from it by
        // hand.
        ActivityController<GuardComparisonActivity> comparison = Robolectric.buildActivity(GuardComparisonActivity.class, opened).setup();
        Host.advance(1000);
        View root = comparison.get().getWindow().getDecorView();
        assertEquals(GuardText.t("compare_native"), ((TextView) root.findViewWithTag("comparison_gps_status")).getText().toString());
        assertEquals(GuardText.t("compare_fresh"), ((TextView) root.findViewWithTag("comparison_network_status")).getText().toString());
        assertTrue(((TextView) root.findViewWithTag("comparison_distance")).getText().toString().startsWith(GuardText.t("compare_distance")));
    }

    @Test public void aboutShowsTheVersionAndPrivacyTheSharingPolicy() {
        ActivityController<LocationGuardActivity> screen = Host.launch();
        click(screen, "tab_settings");
        click(screen, "about");
        // The about dialog must show the version text the test expects.
        assertNotNull(Host.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1.1.14 (27)"));
        // Dismissing the about dialog makes the privacy dialog the latest one.
        ShadowDialog.getLatestDialog().dismiss();
        click(screen, "privacy");
        assertNotNull(Host.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TeamText.t("privacy")));
    }

    @Test public void languageChosenInSettingsChangesTheScreen() {
        ActivityController<LocationGuardActivity> screen = Host.launch();
        click(screen, "tab_settings");
        click(screen, "language");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs an item view, so the adapter builds one for position 3, which
        // stores the language choice "he".
        choices.performItemClick(choices.getAdapter().getView(3, null, choices), 3, 3);
        Host.advance(0);
        assertEquals("he", AppPreferences.languageChoice(Host.app()));
        assertEquals("הגדרות", text(screen, "tab_settings"));
        // The Hebrew choice turns the tab label Hebrew and the layout right-to-left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, screen.get().getWindow().getDecorView().getLayoutDirection());
    }
}
