/*
 * Tests Parser.fromJSON on payloads built by payload(), which varies the status, the locality and
 * pharmacy entries, and the name of the on-calls key. It checks what is read from each list, which
 * inputs are refused with ParserException or JSONException, and when the results ask for the
 * search index to be rebuilt.
 */
package com.priviza.pharmacyguidecy.parser;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    /**
     * One complete pharmacy entry. The test that drops phoneHome shows that every key must be
     * present, even when its value is empty.
     */
    private static final String PHARMACY = "{\"ID\": 7, \"name\": \"Alpha\", \"address\": \"Main 1\","
            + " \"addressPostalCode\": \"1010\", \"addressDetails\": \"\", \"localityUUID\": \"l1\","
            + " \"phoneBusiness\": \"22000001\", \"phoneHome\": \"\", \"lat\": 35.1, \"lng\": 33.3}";

    private static String payload(String status, String localities, String pharmacies, String onCallsKey) {
        // Every payload has one city and one on-call for 2026-12-17 listing "7, 8". The locality
        // and pharmacy entries are raw JSON spliced into the arrays, so "" gives empty arrays.
        return "{\"status\": \"" + status + "\", \"lastUpdated\": 42,"
                + " \"cities\": [{\"UUID\": \"c1\", \"nameEl\": \"Λευκωσία\", \"nameEn\": \"Nicosia\", \"lat\": 35.2, \"lng\": 33.4}],"
                + " \"localities\": [" + localities + "], \"pharmacies\": [" + pharmacies + "],"
                + " \"" + onCallsKey + "\": [{\"date\": \"2026-12-17\", \"pharmacies\": \"7, 8\"}]}";
    }

    @Test
    public void readsEveryListWithTheOptionalEnglishLocalityName() throws Exception {
        ParseResults results = Parser.fromJSON(payload("ok",
                "{\"UUID\": \"l1\", \"nameEl\": \"Στρόβολος\", \"cityUUID\": \"c1\", \"lat\": 35.1, \"lng\": 33.3}",
                PHARMACY, "on-calls"));
        assertEquals(42L, results.getLastUpdated());
        assertEquals("Nicosia", results.getCities().get(0).getNameEn());
        assertEquals("Λευκωσία", results.getCities().get(0).getNameEl());
        // The locality has no nameEn, so its English name falls back to the Greek one.
        assertEquals("Στρόβολος", results.getLocalities().get(0).getNameEn());
        assertEquals("22000001", results.getPharmacies().get(0).getBusinessPhone());
        assertEquals("7, 8", results.getOnCalls().get(0).getPharmacyIds());
        // With a city, a locality and a pharmacy present, the results ask for an index update.
        assertTrue(results.requiresIndexUpdate());
    }

    @Test
    public void refusesAStatusOtherThanOkAMissingKeyAndAnUnhyphenatedOnCallsKey() {
        // A status other than "ok" is refused by the parser itself with ParserException. A missing
        // key, such as "onCalls" in place of "on-calls" or a pharmacy without phoneHome, fails in
        // org.json, and so does text that is not JSON.
        assertThrows(ParserException.class, () -> Parser.fromJSON(payload("error", "", "", "on-calls")));
        assertThrows(JSONException.class, () -> Parser.fromJSON(payload("ok", "", "", "onCalls")));
        assertThrows(JSONException.class, () -> Parser.fromJSON(payload("ok", "",
                PHARMACY.replace("\"phoneHome\": \"\",", ""), "on-calls")));
        assertThrows(JSONException.class, () -> Parser.fromJSON("not json"));
    }

    @Test
    public void onCallsAloneNeedNoIndexUpdate() throws Exception {
        String onCallsOnly = "{\"status\": \"ok\", \"lastUpdated\": 1, \"cities\": [], \"localities\": [],"
                + " \"pharmacies\": [], \"on-calls\": [{\"date\": \"2026-12-17\", \"pharmacies\": \"1\"}]}";
        // The city, locality and pharmacy lists are empty and only an on-call is present, which
        // alone does not ask for an index update.
        assertFalse(Parser.fromJSON(onCallsOnly).requiresIndexUpdate());
    }
}
