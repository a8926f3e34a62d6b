/*
 * Checks the route panel of the map page with the Yandex provider as a user goes: address search
 * by free text or by city, street and house steps, route display, guidance with spoken turns and
 * rerouting, voice settings, and resuming a destination after the process ends. Each test opens
 * the map page with good fixes at one start point and switches to Yandex. Address lookups that the
 * map search cannot resolve fall back to a shadowed device Geocoder. Guidance is driven by fake
 * GPS fixes one second apart, and speech is checked through Robolectric's text-to-speech shadow,
 * which the tests must initialise by hand.
 */
package il.dorreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The route panel of the map page with the Yandex provider, as a user goes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostLocationManager.class, RoutePanelTest.DeviceGeocoder.class})
public class RoutePanelTest {
    private static final double LAT = 32.0853, LON = 34.7818;
    // The route's corner and end: it runs south from LAT/LON to END_LAT, then west to END_LON;
    // 0.0078 degrees of latitude is about 867 m, matching the 870 m drive.
    private static final double END_LAT = 32.0775, END_LON = 34.7742;
    private ActivityController<LocationGuardActivity> screen;

    /** The device's geocoding service: it knows one address the map search does not. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Reporting a present geocoder lets the app fall back to it when the map search finds
         * nothing.
         */
        @Implementation
        protected static boolean isPresent() { return true; }

        /**
         * Shadows the listener form of getFromLocationName; the bounding box and max are ignored.
         */
        @Implementation
        protected void getFromLocationName(String name, int max, double south, double west,
                double north, double east, Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<>();
            // Only a name containing allenby, in any case, resolves, and always to the one address
            // Allenby 5, Tel Aviv; Locale.ROOT keeps the lowercase mapping independent of the
            // default locale.
            if (name.toLowerCase(Locale.ROOT).contains("allenby")) {
                Address address = new Address(Locale.ENGLISH);
                address.setLatitude(32.0700); address.setLongitude(34.7700);
                address.setLocality("Tel Aviv"); address.setThoroughfare("Allenby");
                address.setSubThoroughfare("5"); address.setCountryCode("IL");
                found.add(address);
            }
            // The listener is called even with an empty list, so a miss reaches the app as no
            // result rather than no answer.
            listener.onGeocode(found);
        }
    }

    @Before public void setUp() {
        // Only US English is made available to the speech engine, so choosing Russian later must
        // report the language as unsupported.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        screen = Host.start();
        Host.goodFixes(LAT, LON);
        screen.get().getWindow().getDecorView().findViewWithTag("tab_map").performClick();
        // Every test runs with the Yandex provider chosen, given 1000 ms to show its map.
        click(GuardText.t("map_yandex_provider"));
        Host.advance(1000);
    }

    @After public void tearDown() { Host.finish(); }

    private View root() { return screen.get().getWindow().getDecorView(); }
    private void click(String label) { Host.find(root(), label).performClick(); Host.advance(300); }
    private void tag(String tag) { root().findViewWithTag(tag).performClick(); Host.advance(300); }
    private String status() { return ((TextView) root().findViewWithTag("route_status")).getText().toString(); }
    // Searches the newest dialog's window by tag; the previous dialog is no longer reachable this
    // way once another opens.
    private static View dialogView(String tag) { return ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(tag); }

    private static void pick(String list) {
        ListView results = (ListView) dialogView(list);
        View row = results.getAdapter().getView(0, null, results);
        // The first row is built from the adapter; if the row has no click listener of its own,
        // the list's item click delivers the choice instead.
        if (!row.performClick()) results.performItemClick(row, 0, 0);
        Host.advance(1000);
    }

    /** Searches the free text in the open route search. */
    private static void search(String address) {
        ((EditText) dialogView("smart_address_input")).setText(address);
        // The search button runs the typed query; 1000 ms let the map search and any geocoder
        // fallback answer.
        dialogView("smart_address_search").performClick();
        Host.advance(1000);
    }

    /** Route search, free text, the first address found. */
    private void routeToDizengoff() {
        tag("route_search");
        search("Dizengoff 50, Tel Aviv");
        pick("smart_address_results");
    }

    /** GPS fixes every second at 10 m/s from one point towards another. */
    private static void drive(double fromLat, double fromLon, double toLat, double toLon, double metres) {
        // Sends one fix per 10 m, rounded up, each after 1 s: 870 m gives 87 fixes. The start
        // point is not sent, the last fix lands exactly on the target, and equal endpoints simply
        // hold the position for that many seconds.
        int steps = (int) Math.ceil(metres / 10);
        for (int i = 1; i <= steps; i++) {
            Host.fix(LocationManager.GPS_PROVIDER, fromLat + (toLat - fromLat) * i / steps, fromLon + (toLon - fromLon) * i / steps, 5);
            Host.advance(1000);
        }
    }

    /** Where the route that guidance follows begins. */
    private static GuardRoutePlan.Vertex routeStart() throws ReflectiveOperationException {
        // Reads the private plan field by reflection, so renaming it in GuardNavigation breaks
        // this helper.
        Field plan = GuardNavigation.class.getDeclaredField("plan");
        plan.setAccessible(true);
        return ((GuardRoutePlan) plan.get(GuardNavigation.get(Host.app()))).vertices.get(0);
    }

    private static ShadowTextToSpeech engineReady() {
        // The shadow engine does not initialise itself, so the last created instance is told it
        // started successfully.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Host.advance(100);
        return engine;
    }

    @Test public void freeTextAddressBecomesTheRouteDestination() {
        routeToDizengoff();
        assertEquals("Dizengoff 50, Tel Aviv", ((TextView) root().findViewWithTag("route_query")).getText().toString());
        // The status must read distance and time, then the ready text, on a second line.
        assertEquals("1.1 km · 2 min\n" + GuardText.t("route_ready"), status());
    }

    @Test public void addressUnknownToTheMapSearchIsMissingOrFoundByTheDevice() {
        tag("route_search");
        search("Nowhere 99, Atlantis");
        // A place neither search knows must show the missing status inside the dialog.
        assertEquals(GuardText.t("smart_address_missing"), ((TextView) dialogView("smart_address_status")).getText().toString());
        search("Allenby 5, Tel Aviv");
        pick("smart_address_results");
        assertEquals("Allenby 5, Tel Aviv", ((TextView) root().findViewWithTag("route_query")).getText().toString());
    }

    @Test public void withoutACurrentPositionTheRouteSaysSo() {
        // Ages the last fix past the network fix age limit plus a second, so no current position
        // is left to start a route from.
        Host.advance(LocationGuard.NETWORK_AGE_MS + 1000);
        routeToDizengoff();
        assertEquals(GuardText.t("route_error_location"), status());
    }

    @Test public void cityStreetHouseStepsBecomeTheRouteDestination() {
        tag("route_search");
        // Switches the search dialog to the city, street and house steps.
        dialogView("smart_address_steps").performClick();
        Host.advance(300);
        String[] typed = {"Jerus", "Jaf", "97"};
        for (int step = 0; step < 3; step++) {
            ((EditText) dialogView("address_input")).setText(typed[step]);
            Host.advance(1500);
            // The city and street steps need a choice from the suggestions; the house number step
            // does not.
            if (step < 2) pick("address_results");
            dialogView("address_next").performClick();
            Host.advance(1500);
        }
        assertEquals("Jaffa 97, Jerusalem", ((TextView) root().findViewWithTag("route_query")).getText().toString());
        assertTrue(status(), status().endsWith(GuardText.t("route_ready")));
    }

    @Test public void routeOverviewRefreshAndClear() {
        routeToDizengoff();
        com.yandex.mapkit.map.Map map = Host.findType(root(), com.yandex.mapkit.mapview.MapView.class).getMapWindow().getMap();
        tag("route_overview");
        // The overview centres the camera between start and end, so its latitude is the mean of
        // LAT and END_LAT.
        assertEquals((LAT + END_LAT) / 2, map.getCameraPosition().getTarget().getLatitude(), 1e-6);
        tag("route_refresh");
        Host.advance(500);
        assertTrue(status().endsWith(GuardText.t("route_ready")));
        tag("route_clear");
        // Clearing restores the hint and empties the destination text.
        assertEquals(GuardText.t("route_hint"), status());
        assertEquals("", ((TextView) root().findViewWithTag("route_query")).getText().toString());
    }

    /** What the voice says for the event, in English. */
    private static String spoken(GuardRouteTracker.Type type, String action) {
        // Builds the event the way the tracker would, with a cue carrying only the action when one
        // is given, so the expected text comes from the same wording the app speaks.
        return GuardRouteSpeech.text(new GuardRouteTracker.Event(type,
                action == null ? null : new GuardRoutePlan.Cue(0, action, null, null, 0, 0), 0), "en");
    }

    @Test public void guidanceSpeaksTheTurnReroutesOffTheRouteAndArrives() throws Exception {
        routeToDizengoff();
        tag("route_navigate");
        ShadowTextToSpeech engine = engineReady();
        GuardNavigation navigation = GuardNavigation.get(Host.app());
        assertTrue(navigation.active());
        // The route goes south, then turns right (west) to the destination.
        drive(LAT, LON, END_LAT, LON, 870);
        // After 870 m south the right turn onto the westward leg must have been spoken.
        assertTrue(engine.getSpokenTextList().toString(), engine.getSpokenTextList().contains(spoken(GuardRouteTracker.Type.TURN, "RIGHT")));
        double midLon = (LON + END_LON) / 2;
        drive(END_LAT, LON, END_LAT, midLon, 360);
        // Halfway along the west leg (about 360 m of 0.0076 degrees of longitude) the status must
        // begin with the current instruction.
        assertTrue(status(), status().startsWith(navigation.instruction()));
        // Off the route: 200 m to the north, away from the line.
        drive(END_LAT, midLon, END_LAT + 0.0018, midLon, 200);
        Host.advance(5000);
        assertTrue(engine.getSpokenTextList().toString(), engine.getSpokenTextList().contains(spoken(GuardRouteTracker.Type.OFF_ROUTE, null)));
        // Rerouting must restart the plan from the off-route position, which lies north of the
        // original line.
        assertTrue(routeStart().latitude > END_LAT + 0.001);
        drive(END_LAT + 0.0018, midLon, END_LAT, midLon, 200);
        drive(END_LAT, midLon, END_LAT, END_LON, 360);
        // Four fixes standing at the destination let the tracker announce arrival.
        drive(END_LAT, END_LON, END_LAT, END_LON, 40);
        assertEquals(GuardText.t("navigation_arrived"), navigation.instruction());
        assertTrue(engine.getSpokenTextList().toString(), engine.getSpokenTextList().contains(spoken(GuardRouteTracker.Type.ARRIVAL, null)));
    }

    @Test public void voiceSettingsChooseLanguageMuteTestAndInstall() {
        routeToDizengoff();
        tag("route_voice");
        // Keeps the settings window, because opening the language list later replaces the latest
        // dialog.
        View settings = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ShadowTextToSpeech engine = engineReady();
        dialogView("route_voice_test").performClick();
        assertEquals(GuardRouteSpeech.sample("en"), engine.getLastSpokenText());
        assertEquals(GuardText.t("route_voice_ready"), ((TextView) dialogView("route_voice_status")).getText().toString());
        dialogView("route_voice_sound").performClick();
        Host.advance(1000);
        assertTrue(GuardNavigation.get(Host.app()).voice().muted());
        assertEquals(GuardText.t("route_voice_muted"), ((TextView) dialogView("route_voice_status")).getText().toString());
        dialogView("route_voice_language").performClick();
        android.app.AlertDialog languages = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The second language entry must be Russian, which the engine was not given.
        languages.getListView().performItemClick(null, 1, 1);
        Host.advance(1000);
        assertEquals("ru", GuardNavigation.get(Host.app()).voice().language());
        assertEquals(GuardText.t("route_voice_unsupported"), ((TextView) settings.findViewWithTag("route_voice_status")).getText().toString());
        // The install button is searched in the kept settings window, not the language list.
        View install = Host.find(settings, GuardText.t("route_voice_install"));
        assertEquals(View.VISIBLE, install.getVisibility());
        install.performClick();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(Host.app()).getNextStartedActivity().getAction());
    }

    @Test public void destinationResumesAfterTheGuardWasStoppedMidRoute() {
        routeToDizengoff();
        tag("route_navigate");
        drive(LAT, LON, END_LAT, END_LON, 200);
        // Android ends the app mid-route; the user opens it again.
        Host.kill();
        // Kills the process state, destroys the activity and relaunches it, as when the system
        // ends the app mid-route.
        screen.pause().stop().destroy();
        Host.process();
        screen = Host.launch();
        tag("tab_map");
        assertEquals(View.VISIBLE, root().findViewWithTag("route_resume_destination").getVisibility());
        // The resume button must show at once but stay disabled until a position arrives.
        assertFalse(root().findViewWithTag("route_resume_destination").isEnabled());
        Host.fix(LocationManager.NETWORK_PROVIDER, LAT, LON, 40);
        // A network fix followed by three GPS fixes at the start point must enable resuming.
        drive(LAT, LON, LAT, LON, 30);
        assertTrue(root().findViewWithTag("route_resume_destination").isEnabled());
        tag("route_resume_destination");
        Host.advance(1000);
        assertEquals("Dizengoff 50, Tel Aviv", ((TextView) root().findViewWithTag("route_query")).getText().toString());
        assertTrue(status(), status().endsWith(GuardText.t("route_ready")));
    }
}
