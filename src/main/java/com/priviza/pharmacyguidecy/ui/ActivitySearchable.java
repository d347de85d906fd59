/*
 * Entry point for both search queries and single-pharmacy view links. handleIntent runs from
 * onCreate and from onNewIntent. For ACTION_SEARCH it looks up matching overviews, turns each into
 * a full Pharmacy and lists them. For ACTION_VIEW it resolves the URI's last path segment to a
 * pharmacy, opens ActivityPharmacy and finishes. A banner ad is loaded, paused, resumed and
 * destroyed with the activity lifecycle.
 */
package com.priviza.pharmacyguidecy.ui;

import android.support.v7.app.ActionBar;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviza.pharmacyguidecy.R;
import com.priviza.pharmacyguidecy.data.Pharmacy;
import com.priviza.pharmacyguidecy.data.PharmacyOverview;
import com.priviza.pharmacyguidecy.db.DatabaseHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Vector;

/**
 * This activity handles 2 different types of situations:
 * 1- Intents of type ACTION_SEARCH, carrying a search query whose matching pharmacies are listed.
 * 2- Intents of type ACTION_VIEW, opening a specific pharmacy identified by the last path segment of the data URI.
 */
public class ActivitySearchable extends AppCompatActivity {

    public static final String TAG = "ActivitySearchable";

    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchable);
        // The search intent is delivered to this activity
        handleIntent(getIntent());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        adView = findViewById(R.id.activity_searchable_adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to a running instance goes through the same handling as the first
        // one.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(this);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Vector<PharmacyOverview> pharmacyOverviewVector = databaseHelper.searchAllPharmacyOverviews(query);
            // With no matches, a toast names the query and the activity closes, returning the user
            // to the previous screen.
            if (pharmacyOverviewVector.isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.No_results_found_for, query), Toast.LENGTH_LONG).show();
                finish();
            } else {
                Vector<Pharmacy> pharmacyVector = new Vector<>();
                // The list adapter takes full Pharmacy objects, so each overview's id is found by
                // its name and address summary and then loaded.
                for (PharmacyOverview overview : pharmacyOverviewVector) {
                    pharmacyVector.add(databaseHelper.getPharmacy(
                            databaseHelper.getPharmacyId(overview.getName(), overview.getAddressSummary())));
                }
                TextView searchedFor = findViewById(R.id.activity_searchable_query);
                searchedFor.setText(getString(R.string.Searched_for, query));
                ListView listView = findViewById(R.id.activity_searchable_listview);
                listView.setAdapter(new PharmaciesListAdapter(this, pharmacyVector));
            }
            // The search is logged with the query as its label, whether or not any results were
            // found.
            Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
            tracker.setScreenName("Searchable");
            tracker.send(new HitBuilders.EventBuilder()
                    .setAction("Search")
                    .setLabel(query)
                    .build());
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // The URI's last path segment is a document id; it is mapped to a row id, then to a
            // Pharmacy that travels as an intent extra. finish() means Back skips this activity.
            String selectedPharmacyDocId = intent.getData().getLastPathSegment();
            Pharmacy pharmacy = databaseHelper.getPharmacy(databaseHelper.getPharmacyId(selectedPharmacyDocId));
            Intent pharmacyIntent = new Intent(this, ActivityPharmacy.class);
            pharmacyIntent.putExtra(ActivityPharmacy.SELECTED_PHARMACY_KEY, pharmacy);
            startActivity(pharmacyIntent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Up closes this activity rather than starting a parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
