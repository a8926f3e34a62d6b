/*
 * Robolectric tests of the update flow against a local ReplacementServer that serves a temp
 * folder. offer writes the build's update APK and an update.json manifest there. The tests then
 * launch the main screen and either wait for the startup check to open UpdateActivity or reach
 * that page by hand through the settings tab. The installed version is 1.1.14 (27), so an offered
 * versionCode of 28 is newer and 27 is current. packageChecks must run before the page opens, so
 * that the downloaded file parses with a matching signer.
 */
package il.dorreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import replacement.ReplacementServer;

/** Updates from the replacement update server, started as a user starts them. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * The folder the server serves; offer writes the APK and the manifest into it.
     */
    private Path folder;
    private ReplacementServer server;

    @Before public void setUp() throws Exception {
        AppPreferences.setLanguage(Host.app(), "en");
        folder = Files.createTempDirectory("updates");
        server = ReplacementServer.start(folder);
    }

    @After public void tearDown() { server.close(); Host.finish(); }

    /** The server offers the update APK of the build as this version, with its real or a wrong hash. */
    private void offer(int versionCode, boolean rightHash) throws Exception {
        // The APK path comes from the replacement.update system property; it is saved under the
        // same name as the last path segment of apkUrl.
        byte[] apk = Files.readAllBytes(Paths.get(System.getProperty("replacement.update")));
        Files.write(folder.resolve("update-28.apk"), apk);
        StringBuilder hash = new StringBuilder();
        // Lowercase hex SHA-256 of the APK, two digits per byte and 64 in all: a byte 0x0a gives
        // "0a", and 0xff gives "ff".
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hash.append(String.format(Locale.ROOT, "%02x", b));
        // The wrong hash is the same 64 characters reversed, so only its content differs, not its
        // length or format; size is the APK's byte count.
        JSONObject manifest = new JSONObject().put("packageName", "il.nogpsnavigator").put("versionCode", versionCode)
                .put("versionName", "1.1.15").put("apkUrl", "https://updates.example/nogps/update-28.apk")
                .put("sha256", rightHash ? hash.toString() : hash.reverse().toString()).put("size", apk.length);
        Files.write(folder.resolve("update.json"), manifest.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Opens the manual update page as a user would, through the settings tab and then the update
     * button. Intents the main screen started earlier are skipped until the UpdateActivity one,
     * which is then built through setup so its create, start and resume run.
     */
    private static ActivityController<UpdateActivity> manualPage() {
        ActivityController<LocationGuardActivity> screen = Host.launch();
        screen.get().getWindow().getDecorView().findViewWithTag("tab_settings").performClick();
        screen.get().getWindow().getDecorView().findViewWithTag("update").performClick();
        Intent opened = shadowOf(screen.get()).getNextStartedActivity();
        while (opened != null && !UpdateActivity.class.getName().equals(opened.getComponent().getClassName()))
            opened = shadowOf(screen.get()).getNextStartedActivity();
        return Robolectric.buildActivity(UpdateActivity.class, opened).setup();
    }

    /**
     * The whole text of the view Host.findText finds for part, or null when none is shown, so
     * Host.await can poll it.
     */
    private static String text(ActivityController<UpdateActivity> page, String part) {
        TextView found = Host.findText(page.get().getWindow().getDecorView(), part);
        return found == null ? null : found.getText().toString();
    }

    /** The device's parse of the update file the server offers, as the app reads it after the download. */
    private static void packageChecks() {
        // Any fixed bytes serve here; what matters is that the update and the installed app carry
        // the same signature object.
        Signature signature = new Signature(new byte[]{1, 2, 3});
        PackageManager manager = Host.app().getPackageManager();
        // Robolectric's parse of the real update file, registered under both cache names, so the
        // app's read of its download under either name gets this info.
        PackageInfo update = manager.getPackageArchiveInfo(System.getProperty("replacement.update"), 0);
        // The host's part: Robolectric reads no signer from an unsigned file; the app's own stands in.
        update.signatures = new Signature[]{signature};
        for (String name : new String[]{"update.part", "update.apk"})
            shadowOf(manager).setPackageArchiveInfo(new File(Host.app().getCacheDir(), name).getAbsolutePath(), update);
        // The installed package gets the same signer, so the signature comparison matches.
        shadowOf(manager).getInternalMutablePackageInfo("il.nogpsnavigator").signatures = new Signature[]{signature};
        // Makes PackageManager.canRequestPackageInstalls answer true for the app.
        shadowOf(manager).setCanRequestPackageInstalls(true);
    }

    @Test public void newerVersionOnTheServerBlocksTheFirstScreenWithUpdateRequired() throws Exception {
        offer(28, true);
        Host.device();
        ActivityController<LocationGuardActivity> screen = Host.launch();
        // A one-element array, because the lambda can only write through an effectively final
        // holder; the first started intent that has a component is kept.
        Intent[] opened = new Intent[1];
        Host.await(() -> {
            Intent next = shadowOf(screen.get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) opened[0] = next;
            return opened[0] != null;
        });
        assertEquals(UpdateActivity.class.getName(), opened[0].getComponent().getClassName());
        // The STARTUP extra marks the page as opened by the launch check, not by hand.
        assertTrue(opened[0].getBooleanExtra(AppUpdates.STARTUP, false));
        Robolectric.buildActivity(UpdateActivity.class, opened[0]).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.getWindow().getDecorView().findViewWithTag("update_requirement"));
        assertTrue(AppUpdates.blocking(Host.app()));
    }

    @Test public void sameVersionOnTheServerOpensNothing() throws Exception {
        offer(27, true);
        Host.device();
        ActivityController<LocationGuardActivity> screen = Host.launch();
        Host.await(() -> UpdateClient.get(Host.app()).state == UpdateClient.State.CURRENT);
        assertEquals(UpdateClient.State.CURRENT, UpdateClient.get(Host.app()).state);
        // Drains every started intent, and none may name a component; the class name, when there
        // is one, serves as the failure message.
        for (Intent opened; (opened = shadowOf(screen.get()).getNextStartedActivity()) != null; )
            assertNull(opened.getComponent() == null ? null : opened.getComponent().getClassName(), opened.getComponent());
    }

    @Test public void manualPageShowsTheVersionAndTheLatestVersion() throws Exception {
        offer(27, true);
        Host.device();
        ActivityController<UpdateActivity> page = manualPage();
        // The installed version name and code, as the page formats them.
        assertNotNull(text(page, "Installed version 1.1.14 (27)"));
        Host.await(() -> text(page, "You have the latest version.") != null);
        assertNotNull(text(page, "You have the latest version."));
    }

    @Test public void downloadIsCheckedAndInstalledThroughAPackageInstallerSession() throws Exception {
        offer(28, true);
        Host.device();
        packageChecks();
        manualPage();
        Host.await(() -> UpdateClient.get(Host.app()).state == UpdateClient.State.INSTALLING
                || UpdateClient.get(Host.app()).state == UpdateClient.State.CONFIRMATION);
        // Either state counts as past the download, and update.apk must then exist in the cache.
        assertTrue(new File(Host.app().getCacheDir(), "update.apk").isFile());
        PackageInstaller installer = Host.app().getPackageManager().getPackageInstaller();
        // Waits for phase "committing" in apk_install_session, then for a listed session, and
        // expects exactly one.
        Host.await(() -> "committing".equals(Host.app().getSharedPreferences("apk_install_session", 0).getString("phase", "")));
        Host.await(() -> !installer.getAllSessions().isEmpty());
        assertEquals(1, installer.getAllSessions().size());
        // The platform reports success to the session's status receiver (Robolectric's session sends
        // no session id, so the host sends the broadcast Android sends), but installs nothing:
        // version 27 stays.
        int session = installer.getAllSessions().get(0).getSessionId();
        String token = Host.app().getSharedPreferences("apk_install_session", 0).getString("token", "");
        // The status URI joins the session id and the stored token: session 3 with token "ab"
        // gives status/3/ab under the nogpsnavigator-install scheme. The intent goes straight to
        // UpdateInstallReceiver.
        Host.app().sendBroadcast(new Intent(UpdateInstaller.ACTION, android.net.Uri.parse("nogpsnavigator-install://status/" + session + "/" + token))
                .setClass(Host.app(), UpdateInstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // Success is reported, but the version is still 27, so the client's message says the
        // installation did not finish.
        Host.await(() -> UpdateClient.get(Host.app()).message.startsWith("The installation did not finish"));
        assertTrue(UpdateClient.get(Host.app()).message.startsWith("The installation did not finish"));
    }

    @Test public void wrongHashIsRefused() throws Exception {
        offer(28, false);
        Host.device();
        packageChecks();
        ActivityController<UpdateActivity> page = manualPage();
        // A reversed hash must stop the update before update.apk exists in the cache.
        Host.await(() -> text(page, "The checksum does not match") != null);
        assertNotNull(text(page, "The checksum does not match"));
        assertTrue(!new File(Host.app().getCacheDir(), "update.apk").exists());
    }

    @Test public void playInstallGoesToPlayWhoseAnswerEndsInTheUpdateError() throws Exception {
        // Records Play's package as the app's install source before Host.device and the first
        // UpdateClient.get, which then reports play.
        shadowOf(Host.app().getPackageManager()).setInstallSourceInfo("il.nogpsnavigator", "com.android.vending", "com.android.vending");
        Host.device();
        assertTrue(UpdateClient.get(Host.app()).play);
        ActivityController<UpdateActivity> page = manualPage();
        // Such an install ends in ERROR, with the check-failure text shown on the page.
        Host.await(() -> UpdateClient.get(Host.app()).state == UpdateClient.State.ERROR);
        assertNotNull(text(page, "Could not check for updates."));
    }
}
