/*
 * Checks ActivityPharmacy for a pharmacy picked by id from the synced database: the title, map
 * text, distance, address, phones, directions, the You and Share items, and Up navigation. @Before
 * syncs first; open() then passes the helper's Pharmacy as an intent extra and idles the main
 * looper. The map fragment's view is read as a TextView, so markers show up as lines of text.
 * handles() registers a receiving activity for an intent type before a click needs one.
 */
package com.priviza.pharmacyguidecy.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.priviza.pharmacyguidecy.BackendStandIn;
import com.priviza.pharmacyguidecy.R;
import com.priviza.pharmacyguidecy.db.DatabaseHelper;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.priviza.pharmacyguidecy.AndroidHost.handles;
import static com.priviza.pharmacyguidecy.AndroidHost.locate;
import static com.priviza.pharmacyguidecy.AndroidHost.menuItem;
import static com.priviza.pharmacyguidecy.AndroidHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PharmacyScreenTest {
    @ClassRule
    public static final BackendStandIn backend = new BackendStandIn();
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void sync() {
        BackendStandIn.sync();
    }

    private ActivityPharmacy open(int id) {
        // The Pharmacy object itself travels in the intent under SELECTED_PHARMACY_KEY.
        Intent intent = new Intent(application, ActivityPharmacy.class)
                .putExtra(ActivityPharmacy.SELECTED_PHARMACY_KEY, DatabaseHelper.getDatabaseHelper(application).getPharmacy(id));
        ActivityPharmacy screen = Robolectric.buildActivity(ActivityPharmacy.class, intent).setup().get();
        // Runs work the activity posted during setup before any asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }


    private static String text(ActivityPharmacy screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String map(ActivityPharmacy screen) {
        // The map fragment's view is read as a TextView. Its first line holds the pharmacy, and
        // later lines hold positions added by You.
        return ((TextView) screen.getFragmentManager().findFragmentById(R.id.activity_pharmacy_map).getView()).getText().toString();
    }

    @Test
    public void showsThePharmacyOnTheMapWithItsDistanceAddressPhonesAndDirections() throws Exception {
        // Dial and http view handlers let the phone and directions clicks start activities.
        handles(Intent.ACTION_DIAL, "tel", null);
        handles(Intent.ACTION_VIEW, "http", null);
        ActivityPharmacy screen = open(1);
        assertEquals("Alpha Pharmacy", screen.getSupportActionBar().getTitle());
        assertTrue(map(screen).startsWith("Alpha Pharmacy - Makariou 10, Λευκωσία ("));
        // Before any position is known, the distance shows as ">99".
        assertEquals(">99", text(screen, R.id.fragment_pharmacy_distance_l1));
        assertEquals(Arrays.asList("Makariou 10, Λευκωσία", "Opposite the park", "22000001", "99000001"), Arrays.asList(
                text(screen, R.id.fragment_pharmacy_address), text(screen, R.id.fragment_pharmacy_address_details),
                text(screen, R.id.fragment_pharmacy_address_details_call_business),
                text(screen, R.id.fragment_pharmacy_address_details_call_home)));

        locate(35.16, 33.36);
        // After the position arrives, the same field updates to 1.1 km without reopening the
        // screen.
        assertEquals("1.1", text(screen, R.id.fragment_pharmacy_distance_l1));
        screen.findViewById(R.id.fragment_pharmacy_address_details_call_business).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The business number 22000001 is dialled as "tel: +35722000001".
        assertEquals("tel: +35722000001", dial.getDataString());
        screen.findViewById(R.id.fragment_pharmacy_address_details_call_home).performClick();
        assertEquals("tel: +35799000001", shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.fragment_pharmacy_address_details_directions_image_button).performClick();
        // Directions pass the pharmacy's latitude as the start of the destination parameter.
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().startsWith("http://maps.google.com/maps?daddr=35.1"));

        // The home (Up) item must be handled and must finish the screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void directionsAreDisabledWithoutCoordinatesAndMissingDetailsAreHidden() throws Exception {
        handles(Intent.ACTION_VIEW, "http", null);
        // The test uses pharmacy 4 as one without coordinates, so directions are disabled.
        // Pharmacy 3 has coordinates but no address details, so that field is hidden.
        assertFalse(open(4).findViewById(R.id.fragment_pharmacy_address_details_directions_image_button).isEnabled());
        ActivityPharmacy gamma = open(3);
        assertTrue(gamma.findViewById(R.id.fragment_pharmacy_address_details_directions_image_button).isEnabled());
        assertEquals(View.GONE, gamma.findViewById(R.id.fragment_pharmacy_address_details).getVisibility());
    }

    @Test
    public void youMarksTheUsersPositionOnceALocationIsKnown() {
        ActivityPharmacy screen = open(1);
        assertTrue(screen.onOptionsItemSelected(menuItem(R.string.You)));
        shadowOf(Looper.getMainLooper()).idle();
        // Before a position is known, You shows a waiting message, and the map keeps only its
        // single pharmacy line.
        assertTrue(texts(screen.findViewById(R.id.activity_pharmacy_coordinator_layout)).contains("Waiting for location"));
        assertEquals(1, map(screen).split("\n").length);

        locate(35.16, 33.36);
        screen.onOptionsItemSelected(menuItem(R.string.You));
        shadowOf(Looper.getMainLooper()).idle();
        // Once a position is known, You adds it to the map as a new "(lat, lng)" line.
        assertTrue(map(screen).endsWith("\n(35.16, 33.36)\n"));
    }

    @Test
    public void shareOffersThePharmacysTextOrSaysNoAppCanTakeIt() throws Exception {
        ActivityPharmacy screen = open(3);
        // With no app for ACTION_SEND, the screen shows a toast and still reports the item as
        // handled.
        assertTrue(screen.onOptionsItemSelected(menuItem(R.string.Share)));
        assertEquals("No apps available for sharing", ShadowToast.getTextOfLatestToast());

        handles(Intent.ACTION_SEND, null, "text/plain");
        screen.onOptionsItemSelected(menuItem(R.string.Share));
        // Sharing goes through a chooser that wraps the send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Pharmacy - Gamma Pharmacy", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the name, the address and the business phone, then a blank line and a share
        // footer.
        assertEquals("Gamma Pharmacy\nAnexartisias 5, Λεμεσός\nPharmacy: 25000003\n\n"
                + "[Shared with Cyprus Pharmacy Guide for ANDROID - http://app-share.example]", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
