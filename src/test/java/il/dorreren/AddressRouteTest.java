package il.dorreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.yandex.mapkit.geometry.Point;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** J16, J17, J18: the address dialogs and the route, as the map page opens them, over the Yandex stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddressRouteTest.DeviceGeocoder.class)
public class AddressRouteTest {
    private static final Point TEL_AVIV = new Point(32.0853, 34.7818);
    private final List<GuardRouteController.Destination> chosen = new ArrayList<>();
    private Activity activity;

    /** The device's geocoding service: it knows one address the map search does not. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected static boolean isPresent() { return true; }

        @Implementation
        protected void getFromLocationName(String name, int max, double south, double west,
                double north, double east, Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<>();
            if (name.toLowerCase(Locale.ROOT).contains("allenby")) {
                Address address = new Address(Locale.ENGLISH);
                address.setLatitude(32.0700); address.setLongitude(34.7700);
                address.setLocality("Tel Aviv"); address.setThoroughfare("Allenby");
                address.setSubThoroughfare("5"); address.setCountryCode("IL");
                found.add(address);
            }
            listener.onGeocode(found);
        }
    }

    @Before public void setUp() {
        AppPreferences.setLanguage(RuntimeEnvironment.getApplication(), "en");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static <T extends View> T view(String tag) {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(tag);
    }

    private void searchFreeText(String text) {
        new GuardSmartAddressDialog(activity, TEL_AVIV, chosen::add, () -> { }, () -> { }).show();
        ((EditText) view("smart_address_input")).setText(text);
        view("smart_address_search").performClick();
        idle();
    }

    private static void pickRow(String tag, int position) {
        ListView list = view(tag);
        View row = list.getAdapter().getView(position, null, list);
        if (!row.performClick()) list.performItemClick(row, position, position);
        idle();
    }

    @Test public void freeTextAddressListPickGivesTheDestination() {
        searchFreeText("Dizengoff 50, Tel Aviv");
        ListView results = view("smart_address_results");
        assertEquals(1, results.getAdapter().getCount());
        pickRow("smart_address_results", 0);
        assertEquals(1, chosen.size());
        assertEquals("Dizengoff 50, Tel Aviv", chosen.get(0).name);
        assertEquals(32.0775, chosen.get(0).point.getLatitude(), 1e-6);
    }

    @Test public void freeTextWithoutAMatchSaysTheAddressIsMissing() {
        searchFreeText("Nowhere 99, Atlantis");
        assertEquals(GuardText.t("smart_address_missing"),
                ((TextView) view("smart_address_status")).getText().toString());
        assertTrue(chosen.isEmpty());
    }

    @Test public void androidGeocoderAnswersWhenTheMapSearchFindsNothing() {
        searchFreeText("Allenby 5, Tel Aviv");
        assertEquals(1, ((ListView) view("smart_address_results")).getAdapter().getCount());
        pickRow("smart_address_results", 0);
        assertEquals("Allenby 5, Tel Aviv", chosen.get(0).name);
    }

    @Test public void cityStreetHouseStepsGiveTheDestination() {
        new GuardAddressDialog(activity, TEL_AVIV, chosen::add, () -> { }).show();
        String[] typed = {"Jerus", "Jaf", "97"};
        for (int step = 0; step < 3; step++) {
            ((EditText) view("address_input")).setText(typed[step]);
            idle();
            if (step < 2) pickRow("address_results", 0);
            view("address_next").performClick();
            idle();
        }
        assertEquals(1, chosen.size());
        assertEquals("Jaffa 97, Jerusalem", chosen.get(0).name);
    }

    @Test public void chosenDestinationFromAFreshOriginGivesAReadyRoute() {
        GuardRouteController routes = new GuardRouteController(activity, () -> { });
        Point end = new Point(32.0775, 34.7742);
        routes.choose(new GuardRouteController.Destination("Dizengoff 50, Tel Aviv", "", end), TEL_AVIV, null);
        idle();
        assertEquals(GuardRouteController.Status.READY, routes.status());
        assertNotNull(routes.plan());
        assertEquals(routes.distanceMeters(), routes.plan().lengthMeters, 1.0);
        assertTrue(routes.distanceMeters() > 500);

        routes.choose(new GuardRouteController.Destination("Dizengoff 50, Tel Aviv", "", end), null, null);
        assertEquals(GuardRouteController.Status.ERROR, routes.status());
        assertEquals("location", routes.errorCode());
    }
}
