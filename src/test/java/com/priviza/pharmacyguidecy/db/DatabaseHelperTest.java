/*
 * Tests DatabaseHelper on Robolectric's database. Before each test, storeAFewPlaces stores one
 * city, two localities and three pharmacies. The tests then check inserts and updates, merging by
 * UUID, on-call cleanup, the search lookup table, on-call lookup, and counting and ordering.
 * Pharmacy 8 is stored with latitude 0, which the coordinate count relies on. Locality l2 has the
 * same Greek name as its city, which the one-line address relies on.
 */
package com.priviza.pharmacyguidecy.db;

import android.app.SearchManager;
import android.database.Cursor;

import com.priviza.pharmacyguidecy.data.City;
import com.priviza.pharmacyguidecy.data.Locality;
import com.priviza.pharmacyguidecy.data.OnCall;
import com.priviza.pharmacyguidecy.data.Pharmacy;
import com.priviza.pharmacyguidecy.util.FormattingTools;
import com.priviza.pharmacyguidecy.util.TimeTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private DatabaseHelper databaseHelper;

    /**
     * Wraps the items in a real ArrayList rather than the fixed-size view that Arrays.asList
     * returns.
     */
    @SafeVarargs
    private static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Every text field is derived from the id: pharmacy 7 gets "Main 7", postal code "107", "Floor
     * 7", and phones "22000007" and "99000007". Only the latitude varies, and the longitude is
     * 33.25 for all.
     */
    private static Pharmacy pharmacy(int id, String name, String localityUUID, double lat) {
        return new Pharmacy(id, name, "Main " + id, "10" + id, "Floor " + id, localityUUID,
                "2200000" + id, "9900000" + id, lat, 33.25);
    }

    @Before
    public void storeAFewPlaces() {
        databaseHelper = DatabaseHelper.getDatabaseHelper(RuntimeEnvironment.getApplication());
        databaseHelper.insertOrUpdateCities(list(new City("c1", "Nicosia", "Λευκωσία", 35.18, 33.38)));
        databaseHelper.insertOrUpdateLocalities(list(
                new Locality("l1", "Στρόβολος", "Strovolos", "c1", 35.14, 33.33),
                new Locality("l2", "Λευκωσία", "Nicosia", "c1", 35.17, 33.36)));
        // Gamma (9) and Beta (8) are in Strovolos, and Alpha (7) is in the locality named like the
        // city. Beta's latitude of 0 marks it as lacking coordinates.
        databaseHelper.insertOrUpdatePharmacies(list(pharmacy(9, "Gamma", "l1", 35.5),
                pharmacy(7, "Alpha", "l2", 35.5), pharmacy(8, "Beta", "l1", 0)));
    }

    @Test
    public void insertsThenUpdatesEachTableColumnByColumn() {
        Pharmacy alpha = databaseHelper.getPharmacy(7);
        assertEquals(Arrays.asList("Alpha", "Main 7", "107", "Floor 7", "l2", "22000007", "99000007", 35.5, 33.25),
                Arrays.asList(alpha.getName(), alpha.getAddress(), alpha.getAddressPostalCode(), alpha.getAddressDetails(),
                        alpha.getLocalityUUID(), alpha.getBusinessPhone(), alpha.getHomePhone(), alpha.getLat(), alpha.getLng()));
        Locality strovolos = databaseHelper.getLocalityByUUID("l1");
        assertEquals(Arrays.asList("Στρόβολος", "Strovolos", "c1", 35.14, 33.33), Arrays.asList(strovolos.getNameEl(),
                strovolos.getNameEn(), strovolos.getCityUUID(), strovolos.getLat(), strovolos.getLng()));

        // Each of these calls reuses a UUID or id stored earlier, so each must update the row in
        // place. The city keeps a single row, locality l1 moves to city c2 although no c2 is
        // stored, and pharmacy 7 takes every new value.
        databaseHelper.insertOrUpdateCities(list(new City("c1", "Lefkosia", "Λευκωσια", 35.19, 33.39)));
        databaseHelper.insertOrUpdateLocalities(list(new Locality("l1", "Στρ.", "Str.", "c2", 35.0, 33.0)));
        databaseHelper.insertOrUpdatePharmacies(list(new Pharmacy(7, "Alpha 2", "Side 2", "2", "", "l1", "1", "", 35.25, 33.5)));
        databaseHelper.insertOrUpdateOnCalls(list(new OnCall("2026-12-17", "7")));
        // Both on-calls have the same date, so the later one replaces the earlier: the date then
        // returns "8,9", not "7" and not both.
        databaseHelper.insertOrUpdateOnCalls(list(new OnCall("2026-12-17", "8,9")));

        City city = databaseHelper.getCityByUUID("c1");
        assertEquals(Arrays.asList("Lefkosia", "Λευκωσια", 35.19, 33.39),
                Arrays.asList(city.getNameEn(), city.getNameEl(), city.getLat(), city.getLng()));
        assertEquals(1, databaseHelper.getAllCities().size());
        assertEquals("c2", databaseHelper.getLocalityByUUID("l1").getCityUUID());
        alpha = databaseHelper.getPharmacy(7);
        assertEquals(Arrays.asList("Alpha 2", "Side 2", "l1", 35.25, 33.5),
                Arrays.asList(alpha.getName(), alpha.getAddress(), alpha.getLocalityUUID(), alpha.getLat(), alpha.getLng()));
        // Three pharmacies remain, because updating pharmacy 7 added no row.
        assertEquals(3, databaseHelper.getNumberOfPharmacies());
        assertEquals("8,9", databaseHelper.getOnCallByDate("2026-12-17").getPharmacyIds());
    }

    @Test
    public void aUuidRepeatedInOneBatchIsStoredOnceWithItsLastValues() {
        // Two cities with UUID c9 in one batch, added to c1 from setup, leave two cities, and the
        // second c9's values are the ones kept.
        databaseHelper.insertOrUpdateCities(list(new City("c9", "First", "Πρώτη", 1, 1),
                new City("c9", "Second", "Δεύτερη", 2, 2)));
        assertEquals(2, databaseHelper.getAllCities().size());
        assertEquals("Second", databaseHelper.getCityByUUID("c9").getNameEn());
    }

    @Test
    public void cleanupKeepsOnCallsFromTheDayBeforeYesterdayOn() {
        String dayBeforeYesterday = FormattingTools.formatDate(TimeTools.getDayBeforeYesterday());
        // Three days ago is the current time less three days of milliseconds, one day older than
        // the day before yesterday. All dates are formatted as the table stores them.
        String threeDaysAgo = FormattingTools.formatDate(new Date(System.currentTimeMillis() - 3 * TimeTools.MILLISECONDS_IN_A_DAY));
        String today = FormattingTools.formatDate(TimeTools.getToday());
        databaseHelper.insertOrUpdateOnCalls(list(new OnCall(threeDaysAgo, "7"),
                new OnCall(dayBeforeYesterday, "8"), new OnCall(today, "9")));

        // The expected result is that on-calls dated before the day before yesterday are removed,
        // while that date and later are kept.
        databaseHelper.cleanupOldOnCalls();

        assertNull(databaseHelper.getOnCallByDate(threeDaysAgo));
        assertNotNull(databaseHelper.getOnCallByDate(dayBeforeYesterday));
        assertNotNull(databaseHelper.getOnCallByDate(today));
    }

    @Test
    public void theLookupTableMatchesNamePrefixesAndLeadsBackToThePharmacy() {
        // The table is rebuilt twice to show that a rebuild leaves one row per pharmacy, so "gam"
        // still matches exactly one row.
        databaseHelper.updateLookupTable();
        databaseHelper.updateLookupTable();

        // Matching ignores case and checks name prefixes. "gam" finds Gamma, while "amma", which
        // occurs only inside the name, finds nothing.
        Cursor cursor = databaseHelper.getPharmacyMatches("gam", null);
        assertEquals(1, cursor.getCount());
        assertEquals("Gamma", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // Gamma's locality Στρόβολος differs from its city, so Λευκωσία is appended. Alpha's
        // locality is named like its city, so that name appears only once.
        assertEquals("Main 9, Στρόβολος, Λευκωσία", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        // The suggestion's intent data id is a lookup row id, which getPharmacyId turns back into
        // pharmacy id 9; an unknown row id gives 0.
        String rowId = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        cursor.close();
        assertEquals(9, databaseHelper.getPharmacyId(rowId));
        assertEquals("Main 7, Λευκωσία", databaseHelper.searchAllPharmacyOverviews("Alpha").get(0).getAddressSummary());
        assertNull(databaseHelper.getPharmacyMatches("amma", null));
        assertEquals(0, databaseHelper.getPharmacyId("999"));
    }

    @Test
    public void anOnCallsIdsLeadToItsPharmacies() {
        // The string has a space and a trailing comma. getPharmacyIdsAsSet trims each part and
        // skips the empty one, giving {7, 9}.
        OnCall onCall = new OnCall("2026-12-17", "9, 7,");
        assertEquals(new HashSet<>(Arrays.asList(7, 9)), onCall.getPharmacyIdsAsSet());
        // Only the listed ids are loaded, so Beta (8) is absent; the order of the two results is
        // not checked, and an empty id string gives an empty result.
        Vector<Pharmacy> pharmacies = databaseHelper.getSelectedPharmacies(onCall);
        assertEquals(2, pharmacies.size());
        assertTrue(pharmacies.get(0).getId() != 8 && pharmacies.get(1).getId() != 8);
        assertTrue(databaseHelper.getSelectedPharmacies(new OnCall("2026-12-17", "")).isEmpty());
    }

    @Test
    public void countsPharmaciesWithCoordinatesAndOrdersThemByLocalityThenName() {
        // Beta's latitude is 0, so only Alpha and Gamma count.
        assertEquals(2, databaseHelper.getNumberOfPharmaciesWithCoordinates());
        Vector<Pharmacy> ordered = databaseHelper.getAllPharmaciesOrderedByCityLocalityName();
        // The expected order puts both pharmacies of l1, Beta then Gamma by name, ahead of Alpha
        // in l2.
        assertEquals(Arrays.asList(8, 9, 7), Arrays.asList(ordered.get(0).getId(), ordered.get(1).getId(), ordered.get(2).getId()));
    }
}
