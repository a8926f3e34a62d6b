package il.dorreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.GnssStatus;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Saved Wi-Fi positioning, learned on good GPS and used when GPS is gone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostLocationManager.class)
public class SavedWifiTest {
    private static final double LAT = 32.0853, LON = 34.7818;
    private ActivityController<LocationGuardActivity> screen;

    @Before public void setUp() {
        screen = Host.start();
    }

    @After public void tearDown() { Host.finish(); }

    /** The host's Wi-Fi scan of these networks, taken now. */
    private static void scan(String prefix) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            ScanResult ap = new ScanResult();
            ap.BSSID = prefix + i;
            ap.level = -50 - 5 * i;
            ap.timestamp = SystemClock.elapsedRealtimeNanos() / 1000L;
            results.add(ap);
        }
        shadowOf(Host.app().getSystemService(WifiManager.class)).setScanResults(results);
    }

    private static void satellites() {
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int i = 1; i <= 6; i++) status.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 35f, 45f, 60f * i, true, true, true, false, 0f, false, 0f);
        shadowOf(Host.app().getSystemService(LocationManager.class)).sendGnssStatus(status.build());
    }

    /**
     * A minute at the place on good GPS and network, with a scan every 10 s. Samples count as
     * distinct only 30 s apart by the wall clock, which is the real one here: the later scans
     * wait for it.
     */
    private static void learn(String networks) throws InterruptedException {
        for (int second = 0; second < 60; second++) {
            if (second % 10 == 0) scan(networks);
            if (second == 30 || second == 40 || second == 50) Thread.sleep(11_000);
            if (second % 2 == 0) Host.fix(LocationManager.NETWORK_PROVIDER, LAT, LON, 40);
            satellites();
            Host.fix(LocationManager.GPS_PROVIDER, LAT, LON, 5);
            Host.advance(1000);
        }
    }

    /** GPS and the network fall silent for 35 s while the scans go on. */
    private static LocationGuard.Result gpsGone(String networks) {
        for (int second = 0; second < 35; second++) {
            if (second % 10 == 0) scan(networks);
            Host.advance(1000);
        }
        return LocationGuardService.snapshot(Host.app()).result;
    }

    @Test public void learnedScanGivesASavedWifiPositionWhenGpsIsGone() throws InterruptedException {
        learn("aa:bb:cc:00:00:0");
        LocationGuard.Result result = gpsGone("aa:bb:cc:00:00:0");
        assertEquals(LocationGuard.State.FALLBACK, result.state);
        assertTrue(result.position.savedWifi);
        assertEquals(LAT, result.position.latitude, 1e-4);
        screen.get().getWindow().getDecorView().findViewWithTag("tab_maps").performClick();
        Host.advance(1000);
        assertNotNull(Host.findText(screen.get().getWindow().getDecorView(), GuardWifiText.t("wifi_source") + " · ± "));
    }

    @Test public void scanOfOtherNetworksGivesNoSavedWifiPosition() throws InterruptedException {
        learn("aa:bb:cc:00:00:0");
        LocationGuard.Result result = gpsGone("11:22:33:00:00:0");
        assertFalse(result.position != null && result.position.savedWifi);
    }
}
