/*
 * Checks ActivitySearchable on synced data. ACTION_SEARCH intents list pharmacies whose names
 * start with the query, and an unmatched query shows a toast and finishes. The suggestion test
 * follows the platform's search chain: ActivityHome's manifest names ActivitySearchable as the
 * default searchable, and ActivitySearchable's searchable metadata gives the suggestion authority.
 * The content provider is then queried on the standard suggestion paths, and a row's data id is
 * sent back as a suggestion intent that opens the pharmacy.
 */
package com.priviza.pharmacyguidecy.ui;

import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.priviza.pharmacyguidecy.BackendStandIn;
import com.priviza.pharmacyguidecy.R;
import com.priviza.pharmacyguidecy.data.Pharmacy;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.priviza.pharmacyguidecy.AndroidHost.texts;
import static com.priviza.pharmacyguidecy.AndroidHost.menuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @ClassRule
    public static final BackendStandIn backend = new BackendStandIn();
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void sync() {
        BackendStandIn.sync();
    }

    private ActivitySearchable search(String query) {
        // Builds the activity the way the platform delivers a search, with the text under
        // SearchManager.QUERY.
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(ActivitySearchable.class, intent).setup().get();
    }

    @Test
    public void listsThePharmaciesWhoseNameStartsWithTheQuery() {
        ActivitySearchable screen = search("Ze");
        assertEquals("Searched for: Ze", ((TextView) screen.findViewById(R.id.activity_searchable_query)).getText().toString());
        ListView list = screen.findViewById(R.id.activity_searchable_listview);
        // Only Zeta starts with "Ze", so the adapter holds one row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(Arrays.asList("Zeta Pharmacy", "Athalassis 7, Στρόβολος, Λευκωσία"),
                texts(list.getAdapter().getView(0, null, list)));
        list.getAdapter().getView(0, null, list).performClick();
        // The click is read from the application's shadow, and the Pharmacy extra must be id 6.
        Pharmacy opened = (Pharmacy) shadowOf(application).getNextStartedActivity()
                .getSerializableExtra(ActivityPharmacy.SELECTED_PHARMACY_KEY);
        assertEquals(6, opened.getId());
        assertTrue(screen.getSupportActionBar().isShowing());

        // A query with a leading double quote must still list Zeta first.
        list = search("\"Ze").findViewById(R.id.activity_searchable_listview);
        assertEquals("Zeta Pharmacy", texts(list.getAdapter().getView(0, null, list)).get(0));
    }

    @Test
    public void anUnmatchedQuerySaysSoAndCloses() {
        ActivitySearchable screen = search("Omega");
        // An empty result shows a toast naming the query, and the activity finishes instead of
        // showing an empty list.
        assertEquals("No results found for Omega", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void suggestionsComeFromTheLookupTableAndOpenTheirPharmacy() throws Exception {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        assertTrue(home.onOptionsItemSelected(menuItem(R.string.Search)));
        PackageManager packageManager = application.getPackageManager();
        // The default_searchable value is relative to the package, hence the leading dot.
        assertEquals(".ui.ActivitySearchable", packageManager.getActivityInfo(home.getComponentName(),
                PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable"));
        SearchableInfo searchable = SearchableInfo.getActivityMetaData(application, packageManager.getActivityInfo(
                new ComponentName(application, ActivitySearchable.class), PackageManager.GET_META_DATA), 0);
        // The suggestion authority is read from ActivitySearchable's searchable configuration, so
        // the test does not hard-code it.
        String authority = searchable.getSuggestAuthority();

        Cursor suggestions = application.getContentResolver().query(
                Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/gam"), null, null, null, null);
        assertEquals(1, suggestions.getCount());
        assertEquals("Gamma Pharmacy", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("Anexartisias 5, Λεμεσός", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        String dataId = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        suggestions.close();
        // The shortcut path with that data id must return the same pharmacy.
        Cursor shortcut = application.getContentResolver().query(
                Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/" + dataId), null, null, null, null);
        assertEquals("Gamma Pharmacy", shortcut.getString(shortcut.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        shortcut.close();

        // Rebuilds the intent sent when a suggestion is picked: the configured action, with the
        // data id appended to the configured data URI.
        Intent picked = new Intent(searchable.getSuggestIntentAction(), Uri.parse(searchable.getSuggestIntentData() + "/" + dataId));
        ActivitySearchable screen = Robolectric.buildActivity(ActivitySearchable.class, picked).setup().get();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityPharmacy.class.getName(), opened.getComponent().getClassName());
        // A picked suggestion opens pharmacy 3 directly and closes the search screen.
        assertEquals(3, ((Pharmacy) opened.getSerializableExtra(ActivityPharmacy.SELECTED_PHARMACY_KEY)).getId());
        assertTrue(screen.isFinishing());
    }
}
