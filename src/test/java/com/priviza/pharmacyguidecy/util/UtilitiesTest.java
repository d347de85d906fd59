/*
 * Robolectric tests that fix the output of the util helpers: distance, date and day formatting,
 * nearest-place lookup and distance sorting, Greek text simplification, name normalisation and the
 * app-share intent. The three City fixtures serve every location check, so the expected orders and
 * counts rest on their coordinates, and changing one means working those out again.
 */
package com.priviza.pharmacyguidecy.util;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;

import com.priviza.pharmacyguidecy.data.City;
import com.priviza.pharmacyguidecy.data.Place;
import com.priviza.pharmacyguidecy.ui.ActivityAbout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

import static com.priviza.pharmacyguidecy.AndroidHost.handles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private final City nicosia = new City("c1", "Nicosia", "Λευκωσία", 35.1856, 33.3823);
    private final City limassol = new City("c2", "Limassol", "Λεμεσός", 34.6786, 33.0413);
    private final City larnaca = new City("c3", "Larnaca", "Λάρνακα", 34.9229, 33.6233);

    @Test
    public void formatsDistancesByRangeAndDatesAndDays() {
        // Below a kilometre the text is whole metres in coarse steps (41 gives 50m, 450 gives
        // 400m). Above it the text is kilometres with one decimal (1234 gives 1.2Km), and null
        // reads as Unknown.
        assertEquals(Arrays.asList("Unknown", "50m", "100m", "400m", "1.2Km", "12.3Km"), Arrays.asList(
                FormattingTools.formatDistance(null), FormattingTools.formatDistance(41f),
                FormattingTools.formatDistance(99.5f), FormattingTools.formatDistance(450f),
                FormattingTools.formatDistance(1234f), FormattingTools.formatDistance(12345f)));
        assertEquals("2026-12-17", FormattingTools.formatDate(FormattingTools.fromString("2026-12-17")));
        assertEquals("Thu, Dec 17", FormattingTools.formatDay(FormattingTools.fromString("2026-12-17")));
    }

    @Test
    public void findsAndSortsPlacesByDistance() {
        Collection<Place> places = Arrays.asList(nicosia, limassol, larnaca);
        assertSame(limassol, LocationTools.findNearestPlace(places, LocationTools.getGeoPoint(34.70, 33.05)));
        // Nicosia, the closest city here, is roughly 190 km away, yet the sentinel is expected, so
        // a far point must not fall back to the nearest city.
        assertSame(Place.UNKNOWN_PLACE, LocationTools.findNearestPlace(places, LocationTools.getGeoPoint(36.5, 32.0)));

        Location user = new Location("gps");
        user.setLatitude(34.90);
        user.setLongitude(33.60);
        Vector<City> cities = new Vector<>(Arrays.asList(nicosia, limassol, larnaca));
        // Sorting is in place, nearest first: Larnaca is about 3 km from the user, Nicosia about
        // 37 km and Limassol about 57 km.
        LocationTools.sort(cities, user);
        assertEquals(Arrays.asList(larnaca, nicosia, limassol), cities);

        // With a radius of 20000, in metres to match the 5000 bound below, only Larnaca (about 3.3
        // km off) is kept.
        Map<City, Float> near = LocationTools.getNearbyCitiesAndDistance(null, cities, LocationTools.getGeoPoint(34.90, 33.60), 20000f);
        assertEquals(1, near.size());
        assertTrue(near.get(larnaca) < 5000f);
        assertEquals(Float.POSITIVE_INFINITY, LocationTools.distanceBetween(null, null), 0f);
    }

    @Test
    public void simplifiesAndNormalizesWords() {
        assertEquals("λευκωσια λεμεσος", WordTools.simplify("Λευκωσία Λεμεσός"));
        // Only the first letter ends up upper case, and an empty word comes back empty rather than
        // failing.
        assertEquals("Nicosia", WordTools.normalize("nICOSIA"));
        assertEquals("", WordTools.normalize(""));
    }

    @Test
    public void sharesTheAppsInstallText() throws Exception {
        Activity activity = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        handles(Intent.ACTION_SEND, null, "text/plain");
        SharingTools.shareApp(activity);
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser from
        // Intent.createChooser does, so text and subject are read from that inner intent.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(com.priviza.pharmacyguidecy.R.string.Install), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Pharmacy Guide", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
