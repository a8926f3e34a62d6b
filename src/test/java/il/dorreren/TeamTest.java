/*
 * Robolectric tests of team sharing. Each test starts a local ReplacementServer in a new temp
 * folder, drives the main screen's first-run notice or settings dialog, and then checks the
 * "team_sharing" preferences, the device record the server holds, or the guard notification.
 * openWithNotice must run before allowAndDrive, which clicks the notice's allow button. Uploads
 * are asynchronous, so results are read only after Host.await sees them on the server or in the
 * preferences.
 */
package il.dorreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import replacement.ReplacementServer;

/** Team sharing with the replacement team server, from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostLocationManager.class)
public class TeamTest {
    /**
     * Null once a test has closed it to play a server that is down; tearDown and allowAndDrive
     * check for that before using it.
     */
    private ReplacementServer server;
    private ActivityController<LocationGuardActivity> screen;

    @Before public void setUp() throws Exception {
        AppPreferences.setLanguage(Host.app(), "en");
        server = ReplacementServer.start(Files.createTempDirectory("updates"));
        Host.device();
        Host.grant();
    }

    @After public void tearDown() { if (server != null) server.close(); Host.finish(); }

    /**
     * Mode 0 is MODE_PRIVATE; this file holds presence_enabled, location_consent and token, the
     * keys the tests assert on.
     */
    private static SharedPreferences prefs() { return Host.app().getSharedPreferences("team_sharing", 0); }

    /**
     * The latest dialog's root view while it is still showing, else null, so a dismissed notice
     * reads as absent.
     */
    private View notice() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /**
     * 1.5 s of advanced time lets the screen put up the first-run notice, which must carry the
     * allow button.
     */
    private void openWithNotice() {
        screen = Host.launch();
        Host.advance(1500);
        assertNotNull(notice());
        assertNotNull(Host.find(notice(), TeamText.t("first_share_allow")));
    }

    /**
     * Allows sharing, feeds good GPS readings at a fixed point, and waits until the server's
     * record for this device has a location; with no server the wait is skipped.
     */
    private void allowAndDrive() {
        Host.find(notice(), TeamText.t("first_share_allow")).performClick();
        Host.goodFixes(32.0853, 34.7818);
        if (server != null) Host.await(() -> server.device(TeamSharing.identifier(Host.app())) != null
                && server.device(TeamSharing.identifier(Host.app())).has("location"));
    }

    @Test public void firstRunNoticeAllowStoresConsentsAndStartsSharing() throws Exception {
        openWithNotice();
        allowAndDrive();
        assertTrue(prefs().getBoolean("presence_enabled", false));
        assertTrue(prefs().getBoolean("location_consent", false));
        JSONObject device = server.device(TeamSharing.identifier(Host.app()));
        // The identifier must be exactly 32 lowercase hex characters.
        assertTrue(TeamSharing.identifier(Host.app()).matches("[a-f0-9]{32}"));
        assertEquals(32.0853, device.getJSONObject("location").getDouble("latitude"), 1e-6);
        assertEquals("gps", device.getJSONObject("location").getString("source"));
        Notification guard = shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(719);
        assertTrue(guard.extras.getString(Notification.EXTRA_TEXT).endsWith(" · " + TeamText.t("notification_location")));
        // Pause, resume and the same 1.5 s as at launch give the notice a chance to come back; it
        // must not, because consent is already stored.
        screen.pause().resume();
        Host.advance(1500);
        // The first argument is only the failure message.
        assertFalse(TeamText.t("first_share_allow"), notice() != null && Host.find(notice(), TeamText.t("first_share_allow")) != null);
    }

    @Test public void laterStoresEverythingOff() {
        openWithNotice();
        Host.find(notice(), TeamText.t("first_share_later")).performClick();
        Host.advance(1000);
        // Defaults of true mean a missing key fails here: Later must write both consents as false,
        // not leave them unset.
        assertFalse(prefs().getBoolean("presence_enabled", true));
        assertFalse(prefs().getBoolean("location_consent", true));
        assertFalse(TeamSharing.enabled(Host.app()));
    }

    @Test public void withTheServerDownTheStateIsOffline() {
        // Closed before launch, so the app meets no server from the start and its status must
        // settle on the offline text.
        server.close();
        server = null;
        openWithNotice();
        allowAndDrive();
        Host.await(() -> TeamSharing.status(Host.app()).equals(TeamText.t("offline")));
        assertEquals(TeamText.t("offline"), TeamSharing.status(Host.app()));
    }

    @Test public void settingsSaveNameAndConsentsAndDeleteRemovesTheDevice() throws Exception {
        openWithNotice();
        allowAndDrive();
        String id = TeamSharing.identifier(Host.app());
        screen.get().getWindow().getDecorView().findViewWithTag("tab_settings").performClick();
        screen.get().getWindow().getDecorView().findViewWithTag("admin_open").performClick();
        Host.advance(300);
        // The settings dialog opened by admin_open; its first EditText is the name field.
        View settings = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Host.findType(settings, EditText.class).setText("Dana");
        ((CheckBox) settings.findViewWithTag("team_location_consent")).setChecked(false);
        Host.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // startsWith because the server stores the name with a suffix, checked exactly below as
        // "Dana · NoGpsNavigator".
        Host.await(() -> server.device(id) != null && server.device(id).optString("name").startsWith("Dana"));
        assertEquals("Dana · NoGpsNavigator", server.device(id).getString("name"));
        // Withdrawing location consent also removes the stored location from the server's record.
        assertFalse(server.device(id).has("location"));
        assertFalse(prefs().getBoolean("location_consent", true));

        screen.get().getWindow().getDecorView().findViewWithTag("admin_open").performClick();
        Host.advance(300);
        Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TeamText.t("delete")).performClick();
        // Delete is asynchronous: wait until both the server record and the local token are gone.
        Host.await(() -> server.device(id) == null && !prefs().contains("token"));
        assertNull(server.device(id));
        assertFalse(prefs().contains("token"));
    }
}
