/*
 * Checks the two pharmacy list adapters directly. Rows are built with getView and read as text,
 * and clicking a row must start ActivityPharmacy with that row's Pharmacy.
 * NearbyPharmaciesListAdapter takes a map of distances in metres and shows kilometres, while
 * PharmaciesByLocalityListAdapter shows rows without distances. ActivityAbout only hosts the
 * adapters and records the started intents.
 */
package com.priviza.pharmacyguidecy.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.priviza.pharmacyguidecy.BackendStandIn;
import com.priviza.pharmacyguidecy.data.Pharmacy;
import com.priviza.pharmacyguidecy.db.DatabaseHelper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import static com.priviza.pharmacyguidecy.AndroidHost.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {
    @ClassRule
    public static final BackendStandIn backend = new BackendStandIn();

    /**
     * Clicks the row, checks that the started intent targets ActivityPharmacy, and returns the id
     * of the Pharmacy the intent carries.
     */
    private static int openedPharmacy(Activity activity, View row) {
        row.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityPharmacy.class.getName(), intent.getComponent().getClassName());
        return ((Pharmacy) intent.getSerializableExtra(ActivityPharmacy.SELECTED_PHARMACY_KEY)).getId();
    }

    @Test
    public void pharmacyRowsShowTheirTextsWithOrWithoutDistanceAndOpenThePharmacy() {
        BackendStandIn.sync();
        Activity activity = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(activity);
        // Ids 2 and 5 are Beta and Epsilon, at positions 0 and 1.
        Vector<Pharmacy> pharmacies = new Vector<>(Arrays.asList(databaseHelper.getPharmacy(2), databaseHelper.getPharmacy(5)));
        Map<Pharmacy, Float> distances = new HashMap<>();
        // Distances are in metres. 2345 m shows as "2.3" (km, one decimal), and 100000 m, which is
        // 100 km, shows as ">99".
        distances.put(pharmacies.get(0), 2345f);
        distances.put(pharmacies.get(1), 100000f);

        NearbyPharmaciesListAdapter nearby = new NearbyPharmaciesListAdapter(activity, pharmacies, distances);
        assertEquals(Arrays.asList("2.3", "Beta Pharmacy", "Strovolou 25, Στρόβολος, Λευκωσία"),
                texts(nearby.getView(0, null, null)));
        assertEquals(">99", texts(nearby.getView(1, null, null)).get(0));
        assertEquals(5, openedPharmacy(activity, nearby.getView(1, null, null)));

        PharmaciesByLocalityListAdapter byLocality = new PharmaciesByLocalityListAdapter(activity, pharmacies);
        // Row 1 is Epsilon and has only its name and address, with no distance text.
        assertEquals(Arrays.asList("Epsilon Pharmacy", "Ermou 12, Λάρνακα"), texts(byLocality.getView(1, null, null)));
        assertEquals(2, openedPharmacy(activity, byLocality.getView(0, null, null)));
    }
}
