/*
 * Drives the app under Robolectric the way a user would. texts walks a view tree, and tab and
 * snackbars build on it to read what the home screen shows. locate changes the simulated device by
 * feeding a location fix, and it runs the main looper so the fix has arrived when it returns.
 * handles registers a fake app that can take an intent, and menuItem builds menu items to pass to
 * the activity.
 */
package com.priviza.pharmacyguidecy;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priviza.pharmacyguidecy.ui.ActivityHome;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: what a user sees and does on the Robolectric host.
 */
public class AndroidHost {

    /**
     * The texts of the visible TextViews in a view, in layout order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A visible TextView contributes its own text. Any other view that is not a ViewGroup
        // contributes nothing. Groups are searched child by child, depth first, which keeps the
        // layout order.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Gives the LocationManager a fix, as the device would, and lets it arrive.
     */
    public static void locate(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Both the wall-clock and the elapsed-realtime times are set to now, so the platform
        // treats the fix as complete and current.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        // Location listeners are called through the main looper, so it must run before the app
        // sees the fix.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The header line and then each row of a tab, the row's texts joined by " | ".
     */
    public static List<String> tab(ActivityHome home, int position) {
        ViewPager pager = home.findViewById(R.id.viewpager);
        ((ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(position).performClick();
        // A second of looper time lets the page change run. computeScroll then settles the pager's
        // scroll offset, so the page check below finds the page that is now shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        List<String> lines = new ArrayList<>();
        assertEquals(position, pager.getCurrentItem());
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The pager keeps neighbouring pages as children too; only the page whose left edge
            // equals the scroll offset is the one on screen.
            if (page.getLeft() == pager.getScrollX()) {
                // The first line is the page's scrolling message, trimmed. Each later line is one
                // list row, built by asking the adapter for a fresh view of that row.
                lines.add(((TextView) page.findViewById(R.id.scrolling_message)).getText().toString().trim());
                ListView list = page.findViewById(R.id.pager_item_list_view);
                ListAdapter adapter = list.getAdapter();
                for (int row = 0; row < adapter.getCount(); row++) {
                    lines.add(String.join(" | ", texts(adapter.getView(row, null, list))));
                }
            }
        }
        return lines;
    }

    /**
     * The texts of the snack-bars shown, their actions included.
     */
    public static List<String> snackbars(ActivityHome home) {
        List<String> texts = new ArrayList<>();
        ViewGroup coordinator = home.findViewById(R.id.coordinator_layout);
        for (int i = 0; i < coordinator.getChildCount(); i++) {
            // Only snack-bar layouts are read, so the coordinator's other children add no text.
            if (coordinator.getChildAt(i) instanceof Snackbar.SnackbarLayout) {
                texts.addAll(texts(coordinator.getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * A menu item as the menus here make them: no id, only a title.
     */
    public static RoboMenuItem menuItem(int title) {
        // The item has no id, so whatever handles it must tell items apart by the title set here
        // from the string resource.
        RoboMenuItem item = new RoboMenuItem(RuntimeEnvironment.getApplication());
        item.setTitle(RuntimeEnvironment.getApplication().getString(title));
        return item;
    }

    /**
     * Installs an app whose activity takes the action on the scheme or type.
     */
    public static void handles(String action, String scheme, String type) throws Exception {
        // Building the class name from all three arguments gives each distinct call its own
        // activity. A null part is joined as "null", and a repeated call finds the activity
        // already present.
        ComponentName handler = new ComponentName("com.example.handler", action + scheme + type);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents started as activities match only filters that carry the default
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A null scheme or type leaves that part out, so the filter matches on the action plus
        // whichever part is given.
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        if (type != null) {
            filter.addDataType(type);
        }
        packageManager.addIntentFilterForActivity(handler, filter);
    }
}
