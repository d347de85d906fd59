/*
 * Runs a background sync and usage logging for the app's local pharmacy data, one intent at a
 * time. A sync-all request fetches JSON changed since the stored last-update timestamp, parses it,
 * and writes cities, localities, pharmacies and on-call records in that order. If the data says
 * so, it also rebuilds the lookup table, then saves the new timestamp and removes old on-call
 * records. Each step is announced by an ACTION_PROGRESS broadcast, and failures end with a final
 * broadcast carrying an error message. The two log actions send one GET request each, with the
 * installation id, rounded coordinates and a one-letter event type.
 */
package com.priviza.pharmacyguidecy.sync;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.priviza.pharmacyguidecy.Installation;
import com.priviza.pharmacyguidecy.Model;
import com.priviza.pharmacyguidecy.R;
import com.priviza.pharmacyguidecy.db.DatabaseHelper;
import com.priviza.pharmacyguidecy.parser.ParseResults;
import com.priviza.pharmacyguidecy.parser.Parser;
import com.priviza.pharmacyguidecy.parser.ParserException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;

public class SyncService extends IntentService {

    /**
     * Passed to IntentService as the name of its worker thread.
     */
    public static final String SYNC_SERVICE_NAME = "sync_service";

    public static final String SYNC_UPDATE_ALL_URL = "https://sync-backend.example/json/update-all";
    public static final String SYNC_LOG_EVENT_URL = "https://sync-backend.example/services/log-event";

    /**
     * When this system property is set, its value replaces the host part of both backend URLs; see
     * backend().
     */
    public static final String BACKEND_PROPERTY = "pharmacyguidecy.backend";

    public static final String TAG = "sync.IntentService";

    public static final String ACTION_SYNC_ALL = "action_sync_all";
    /**
     * Progress broadcasts carry EXTRA_MESSAGE, EXTRA_SUCCESS, EXTRA_CHANGES and EXTRA_PROGRESS, a
     * fraction that rises from 0.1 and ends at 1.0 on both success and failure.
     */
    public static final String ACTION_PROGRESS = "action_progress";

    public static final String ACTION_LOG_LAUNCH = "action_log_launch";
    public static final String ACTION_LOG_NEARBY_SEARCH = "action_log_nearby_search";

    public static final String EXTRA_MESSAGE = "extra_message";
    public static final String EXTRA_PROGRESS = "extra_progress";
    public static final String EXTRA_SUCCESS = "extra_success";
    public static final String EXTRA_CHANGES = "extra_changes";

    /**
     * Read only by the log actions; a missing extra defaults to 0.
     */
    public static final String EXTRA_LAT = "extra_lat";
    public static final String EXTRA_LNG = "extra_lng";

    private final DatabaseHelper databaseHelper;

    public SyncService() {
        super(SYNC_SERVICE_NAME);
        databaseHelper = DatabaseHelper.getDatabaseHelper(this);
    }

    /**
     * IntentService calls this on its worker thread, so the network and database work below never
     * runs on the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        final String action = intent.getAction();
        Log.d(TAG, "Syncing action: " + action);

        if (ACTION_SYNC_ALL.equals(action)) {
            try {
                // The stored timestamp is sent as the "from" parameter, so the server returns only
                // changes after it.
                final long oldTime = Model.getLastUpdateTimestamp(this);
                notifyProgress(getString(R.string.Connecting3dots), false, false, 0.1);
                final String results = sync(oldTime);
                notifyProgress(getString(R.string.Parsing3dots), false, false, 0.3);
                final ParseResults resultSet = Parser.fromJSON(results);
                final long newTime = resultSet.getLastUpdated();
                // Writes happen only when the server reports a newer timestamp; for example, old
                // 1000 and new 1000 skip every write and end with "nothing to synchronize".
                if (newTime > oldTime) {
                    notifyProgress(getString(R.string.Updating_local_database3dots), false, false, 0.4);
                    // Each table write is followed by the next progress step, rising 0.1 at a time
                    // from 0.4 to 0.8.
                    databaseHelper.insertOrUpdateCities(resultSet.getCities());
                    notifyProgress(getString(R.string.Updating_local_database3dots), false, false, 0.5);
                    databaseHelper.insertOrUpdateLocalities(resultSet.getLocalities());
                    notifyProgress(getString(R.string.Updating_local_database3dots), false, false, 0.6);
                    databaseHelper.insertOrUpdatePharmacies(resultSet.getPharmacies());
                    notifyProgress(getString(R.string.Updating_local_database3dots), false, false, 0.7);
                    databaseHelper.insertOrUpdateOnCalls(resultSet.getOnCalls());
                    notifyProgress(getString(R.string.Updating_local_database3dots), false, false, 0.8);
                    if (resultSet.requiresIndexUpdate()) {
                        databaseHelper.updateLookupTable();
                    }
                    // The timestamp is saved only after every write returns, so a run that throws
                    // earlier asks again from the old timestamp next time.
                    Model.setLastUpdateTimestamp(this, newTime);
                }
                // Cleanup runs whether or not anything changed, and this broadcast already reports
                // success.
                notifyProgress(getString(R.string.Cleaning_up_database3dots), true, false, 0.9);
                databaseHelper.cleanupOldOnCalls();
                if (newTime > oldTime) {
                    // EXTRA_CHANGES is true only here, which tells the activity to reload its
                    // tabs.
                    notifyProgress(getString(R.string.Synchronization_completed_successfully), true, true, 1.0);
                } else {
                    notifyProgress(getString(R.string.Nothing_to_synchronize), true, false, 1.0);
                }
            } catch (IOException e) {
                // Every failure broadcasts progress 1.0 with success false, so the activity shows
                // the error message and no later step runs.
                notifyProgress(getString(R.string.Connection_error), false, false, 1.0);
                Log.e(TAG, "I/O error: " + e.getMessage());
            } catch (JSONException e) {
                notifyProgress(getString(R.string.Data_error), false, false, 1.0);
                Log.e(TAG, "JSON error: " + e);
            } catch (ParserException e) {
                notifyProgress(getString(R.string.Parsing_error), false, false, 1.0);
                Log.e(TAG, "Parsing error: " + e);
            }

        } else if (ACTION_LOG_LAUNCH.equals(action)) {
            // Without coordinate extras, the event is logged at 0.00, 0.00.
            logEvent(Installation.id(this), intent.getDoubleExtra(EXTRA_LAT, 0), intent.getDoubleExtra(EXTRA_LNG, 0), "L");
        } else if (ACTION_LOG_NEARBY_SEARCH.equals(action)) {
            logEvent(Installation.id(this), intent.getDoubleExtra(EXTRA_LAT, 0), intent.getDoubleExtra(EXTRA_LNG, 0), "N");
        } else {
            Log.e(TAG, "Invalid action: " + action);
        }

    }

    /**
     * Builds the GET URL from the timestamp and the URL-encoded magic resource string, then
     * returns the whole response body as text with a newline after each line. Connection and read
     * failures propagate as IOException to the caller's handler.
     */
    private String sync(long oldTime) throws IOException {

        final String encodedURL =
                backend(SYNC_UPDATE_ALL_URL)
                        + "?from=" + oldTime
                        + "&magic=" + URLEncoder.encode(getString(R.string.magic), "UTF-8");

        // the magic parameter is kept out of the log
        Log.d(TAG, "Encoded URL: " + SYNC_UPDATE_ALL_URL + "?from=" + oldTime);

        final URL url = new URL(encodedURL);

        final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            // With HttpURLConnection, an HTTP error status makes getInputStream throw IOException,
            // which lands in the connection-error branch.
            final InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"), 8);
            final StringBuilder sb = new StringBuilder();
            sb.append(reader.readLine()).append("\n");
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            in.close();
            return sb.toString();
        } finally {
            // The connection is released in finally, on success and on read failure alike.
            urlConnection.disconnect();
        }

    }

    /**
     * The URL as given, or with its host replaced by the base address that the system property
     * BACKEND_PROPERTY names (a backend on this machine).
     */
    private static String backend(String url) {
        final String base = System.getProperty(BACKEND_PROPERTY);
        // Returns the URL unchanged when the property is unset; otherwise only the exact base text
        // is replaced and the path is kept.
        return base == null ? url : url.replace("https://sync-backend.example", base);
    }

    /**
     * Sends the state as an implicit broadcast; the home activity's receiver picks it up while it
     * is registered.
     */
    private void notifyProgress(String message, boolean success, boolean changes, double progress) {
        final Intent intent = new Intent(ACTION_PROGRESS);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_SUCCESS, success);
        intent.putExtra(EXTRA_CHANGES, changes);
        intent.putExtra(EXTRA_PROGRESS, progress);
        sendBroadcast(intent);
    }

    /**
     * Coordinates are formatted with two decimals in the US locale so the decimal separator is
     * always a dot; for example, 35.1856 becomes "35.19". The response body is only logged, and
     * I/O errors are logged and swallowed, so a failed log never affects the caller.
     */
    private void logEvent(final String installationId, double lat, double lng, String type) {
        final String latString = String.format(Locale.US, "%.2f", lat);
        final String lngString = String.format(Locale.US, "%.2f", lng);
        try {
            final String encodedURL = backend(SYNC_LOG_EVENT_URL)
                    + "?installation_id=" + URLEncoder.encode(installationId, "UTF-8")
                    + "&lat=" + latString
                    + "&lng=" + lngString
                    + "&type=" + type;
            Log.d(TAG, "Encoded URL: " + encodedURL);
            final URL url = new URL(encodedURL);
            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {
                final InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"), 8);
                final StringBuilder sb = new StringBuilder();
                sb.append(reader.readLine()).append("\n");
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                in.close();
                Log.d(TAG, sb.toString());
            } finally {
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
