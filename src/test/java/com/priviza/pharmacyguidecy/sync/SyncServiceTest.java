/*
 * Checks the sync service end to end under Robolectric. BackendStandIn.sync() returns the result
 * message, and each test then reads what reached DatabaseHelper and Model's stored times. The
 * failure cases point the SyncService.BACKEND_PROPERTY system property at an address with no
 * listener, or at a local HttpServer with a fixed body, and then put the saved address back. The
 * log-event test builds the service with an intent and runs handleIntent synchronously before
 * comparing the line the class rule reports. The version test writes a database file before the
 * helper first opens it, so the order of those steps matters.
 */
package com.priviza.pharmacyguidecy.sync;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.priviza.pharmacyguidecy.BackendStandIn;
import com.priviza.pharmacyguidecy.Installation;
import com.priviza.pharmacyguidecy.Model;
import com.priviza.pharmacyguidecy.data.OnCall;
import com.priviza.pharmacyguidecy.db.DatabaseHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    @ClassRule
    public static final BackendStandIn backend = new BackendStandIn();

    @Test
    public void syncStoresTheBackendsDataOnceAndCleansUpOldOnCalls() {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
        // A one-day on-call entry dated well before any synced data; the null check after the sync
        // shows that old on-calls are removed.
        databaseHelper.insertOrUpdateOnCalls(new ArrayList<>(Arrays.asList(new OnCall("2000-01-01", "1"))));

        assertEquals("Synchronization completed successfully", BackendStandIn.sync());
        assertEquals(6, databaseHelper.getNumberOfPharmacies());
        assertEquals(3, databaseHelper.getAllCities().size());
        assertEquals("Γερμασόγεια", databaseHelper.getLocalityByUUID("l-germasogeia").getNameEn());
        assertEquals(1765929600000L, Model.getLastUpdateTimestamp(context));
        assertEquals("Beta Pharmacy", databaseHelper.searchAllPharmacyOverviews("Bet").get(0).getName());
        assertNull(databaseHelper.getOnCallByDate("2000-01-01"));

        // A second sync against unchanged backend data must report that there is nothing new.
        assertEquals("Nothing to synchronize", BackendStandIn.sync());
    }

    @Test
    public void syncReportsEachKindOfFailure() throws Exception {
        // Saved so the configured backend address can be restored at the end.
        String address = System.getProperty(SyncService.BACKEND_PROPERTY);
        // Port 0 picks a free ephemeral port. The socket closes when the try block ends, which
        // leaves that port with no listener, so the next sync's connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(SyncService.BACKEND_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
        }
        assertEquals("Connection error", BackendStandIn.sync());
        // Each kind of failure has its own message: a non-JSON body gives "Data error", and JSON
        // whose status is error gives "Parsing error".
        assertEquals("Data error", syncAgainst("<html>not json</html>"));
        assertEquals("Parsing error", syncAgainst("{\"status\": \"error\", \"lastUpdated\": 1}"));
        // None of the failed syncs may store an update time, so it stays at its default of 0.
        assertEquals(0L, Model.getLastUpdateTimestamp(RuntimeEnvironment.getApplication()));
        System.setProperty(SyncService.BACKEND_PROPERTY, address);
    }

    /**
     * Serves one fixed answer for every request path, runs one sync against it and returns the
     * sync's result message.
     */
    private static String syncAgainst(String answer) throws Exception {
        // Loopback port 0 gives a free port; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // Content-Length is the UTF-8 byte count, so a body like "<html>not json</html>" (21
            // bytes) is read in full.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The property is left pointing at this server after it stops; the calling test restores
        // the saved address.
        System.setProperty(SyncService.BACKEND_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            return BackendStandIn.sync();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void logEventsReachTheBackendWithTheInstallationAndTwoDecimals() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(SyncService.ACTION_LOG_LAUNCH)
                .putExtra(SyncService.EXTRA_LAT, 35.1789).putExtra(SyncService.EXTRA_LNG, 33.3612);
        // handleIntent runs the service's work on the test thread, so the logged line is ready
        // when the next line reads it.
        Robolectric.buildIntentService(SyncService.class, launch).create().handleIntent();
        // Coordinates are rounded to two decimals: 35.1789 becomes 35.18 and 33.3612 becomes
        // 33.36. Launch events carry type L.
        assertEquals("log-event installation_id=" + Installation.id(context) + "&lat=35.18&lng=33.36&type=L",
                backend.nextLine());

        Intent nearby = new Intent(SyncService.ACTION_LOG_NEARBY_SEARCH)
                .putExtra(SyncService.EXTRA_LAT, 34.6).putExtra(SyncService.EXTRA_LNG, 33.04);
        Robolectric.buildIntentService(SyncService.class, nearby).create().handleIntent();
        // The two-decimal format pads as well as rounds, so 34.6 becomes 34.60. Nearby searches
        // carry type N.
        assertEquals("log-event installation_id=" + Installation.id(context) + "&lat=34.60&lng=33.04&type=N",
                backend.nextLine());
    }

    @Test
    public void aDatabaseOfAnotherVersionIsMadeAnewAndTheNextStartSyncsEverything() {
        Context context = RuntimeEnvironment.getApplication();
        // Writes the database file directly, before any DatabaseHelper opens it, with a pharmacies
        // table of only _id and name and one row.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("data.db"), null);
        old.execSQL("CREATE TABLE pharmacies (_id INTEGER PRIMARY KEY, name TEXT)");
        old.execSQL("INSERT INTO pharmacies (_id, name) VALUES (1, 'Old')");
        old.setVersion(14122901);
        old.close();
        // Both stored times are set non-zero so the asserts below can show that opening the helper
        // resets them.
        Model.setLastUpdateTimestamp(context, 1765929600000L);
        Model.touchLastCheckedForUpdates(context);

        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
        // Opening the helper on that file leaves no pharmacies and zeroes both times, so the next
        // start runs a full sync.
        assertEquals(0, databaseHelper.getNumberOfPharmacies());
        assertEquals(0L, Model.getLastUpdateTimestamp(context));
        assertEquals(0L, Model.getLastCheckedForUpdates(context));
        assertEquals("Synchronization completed successfully", BackendStandIn.sync());
        // After the sync, pharmacy 1 has an address, a column the two-column table written above
        // did not have.
        assertNotNull(databaseHelper.getPharmacy(1).getAddress());
    }
}
