/*
 * Hosts the home screen: a sliding-tabs fragment that is given the device location, plus a banner
 * ad and an options menu. Location comes from the fused provider, first the last known fix on
 * resume and then periodic updates while resumed, and each fix is pushed to the fragment through
 * updateFragmentsAdapter. On resume it starts a background sync when the local database has no
 * pharmacies or a day has passed since the last check. ProgressReceiver, registered from onStart
 * to onStop, shows the sync's final message and reloads the tabs when data changed. A once-a-week
 * dialog may also offer another app from the store.
 */
package com.priviza.pharmacyguidecy.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.priviza.pharmacyguidecy.Installation;
import com.priviza.pharmacyguidecy.Model;
import com.priviza.pharmacyguidecy.R;
import com.priviza.pharmacyguidecy.db.DatabaseHelper;
import com.priviza.pharmacyguidecy.sync.SyncService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class ActivityHome extends AppCompatActivity {

    public static final String TAG = "pharmacyguidecy";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    public static final long MINIMUM_CHECK_FOR_UPDATES_INTERVAL = 24 * 60 * 60 * 1000L; // 1 day

    /**
     * 7 days = 604,800,000 ms.
     */
    public static final long ONE_WEEK_IN_MILLISECONDS = 7 * 24 * 60 * 60 * 1000L;

    private FusedLocationProviderClient mFusedLocationClient;

    private LocationRequest mLocationRequest;

    private LocationCallback mLocationCallback;

    private CoordinatorLayout coordinatorLayout;

    private ProgressReceiver progressReceiver;

    /**
     * Holds the "cannot get location" snackbar so that a later location result can dismiss it.
     */
    private Snackbar snackbar = null;

    private SlidingTabsFragment slidingTabsFragment;

    private AdView adView;

    /**
     * Most recent fix from either the last-location query or the update callback; null until the
     * first one arrives.
     */
    private Location mLastKnownLocation;

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);
        coordinatorLayout = findViewById(R.id.coordinator_layout);
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Asks for fixes about every 10 seconds and accepts them no faster than every 5 seconds.
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    if (snackbar != null) {
                        snackbar.dismiss();
                    }
                    // When a result holds several fixes, each one replaces the stored location and
                    // refreshes the tabs, so the last one wins.
                    for (final Location location : locationResult.getLocations()) {
                        mLastKnownLocation = location;
                        updateFragmentsAdapter();
                    }
                }
            }
        };
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // On a fresh start the fragment is created and added here; on a restore the existing one
        // is looked up instead of adding a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            slidingTabsFragment = new SlidingTabsFragment();
            ft.replace(R.id.activity_home_sliding_tabs_content_fragment, slidingTabsFragment);
            ft.commit();
        } else {
            // The retained fragment was restored with the activity; location updates go to it.
            slidingTabsFragment = (SlidingTabsFragment) getFragmentManager().findFragmentById(R.id.activity_home_sliding_tabs_content_fragment);
        }

        MobileAds.initialize(this, getString(R.string.ad_unit_id));
        adView = findViewById(R.id.activity_home_adView);
        final AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    /**
     * Does nothing before the fragment reference exists; the location it passes is null if no fix
     * has arrived yet, for example when a sync finishes first.
     */
    private void updateFragmentsAdapter() {
        if (slidingTabsFragment != null) {
            slidingTabsFragment.updateUI(mLastKnownLocation);
        }
    }

    @Override
    protected void onPause() {
        // Updates are removed on pause and requested again in onResume, so only the visible,
        // resumed activity receives fixes.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();
        // The last location arrives asynchronously; null means no fix is available, and an
        // indefinite snackbar then offers to open the location settings.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
            if (location == null) {
                snackbar = Snackbar.make(coordinatorLayout, R.string.Cannot_get_location, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.Enable_location, view -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
                snackbar.show();
            } else {
                mLastKnownLocation = location;
                updateFragmentsAdapter();
            }
        });
        // With a null looper, callbacks run on the calling thread's looper, here the main thread,
        // so they can touch views.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
        if (adView != null) {
            adView.resume();
        }
        final DatabaseHelper helper = DatabaseHelper.getDatabaseHelper(this);
        // An empty pharmacy table forces a sync no matter when the last check was.
        final boolean firstLaunch = helper.getNumberOfPharmacies() == 0;
        final long lastCheck = Model.getLastCheckedForUpdates(this);
        // For example, a check 25 hours ago gives 90,000,000 > 86,400,000, so a sync starts. The
        // check time is recorded before the sync starts, so another resume within a day does not
        // sync again even if this one fails.
        if (System.currentTimeMillis() - lastCheck > MINIMUM_CHECK_FOR_UPDATES_INTERVAL || firstLaunch) {
            Model.touchLastCheckedForUpdates(this);
            synchronize();
        }
        final long firstUse = Installation.firstUseTimestamp(this);
        final long timeForNextQuestionToInstallCFG = Model.getTimeForNextQuestionToInstallCFG(this);
        // Shown only once the installation is older than a week and the scheduled time has passed.
        // The schedule is pushed a week ahead before showing, so "Maybe later" or closing the app
        // brings the dialog back at most weekly.
        if ((System.currentTimeMillis() - firstUse > ONE_WEEK_IN_MILLISECONDS) && timeForNextQuestionToInstallCFG < System.currentTimeMillis()) {
            Model.setTimeForNextQuestionToInstallCFG(this, System.currentTimeMillis() + ONE_WEEK_IN_MILLISECONDS);
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.We_ve_got_a_new_app))
                    .setMessage(fromHtml(getString(R.string.Would_you_like_to_try_our_latest_app)))
                    .setIcon(R.drawable.cfg)
                    .setNegativeButton(R.string.No_thanks, (dialog, which) -> {
                        // Long.MAX_VALUE can never be below the current time, so the dialog never
                        // returns after "No thanks" or "Yes".
                        Model.setTimeForNextQuestionToInstallCFG(this, Long.MAX_VALUE);
                        dialog.dismiss();
                    })
                    .setNeutralButton(R.string.Maybe_later, (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(R.string.Yes, (dialog, which) -> {
                        Model.setTimeForNextQuestionToInstallCFG(this, Long.MAX_VALUE);
                        dialog.dismiss();
                        try {
                            // Opens the app's store listing; if no activity handles the market
                            // scheme, the web page of the listing is opened instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.priviza.fuelguidecy")));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.priviza.fuelguidecy")));
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Menu items get no ids, so onOptionsItemSelected tells them apart by comparing titles
        // with the same string resources.
        final MenuItem searchItem = menu.add(R.string.Search);
        searchItem.setIcon(android.R.drawable.ic_menu_search);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        final MenuItem synchronizeItem = menu.add(R.string.Synchronize);
        synchronizeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        final MenuItem aboutItem = menu.add(R.string.About);
        aboutItem.setIcon(android.R.drawable.ic_menu_info_details);
        aboutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // A new tracker is created each time an item is selected, and each branch sends one event
        // naming the action.
        final Tracker tracker = analytics.newTracker(R.xml.global_tracker);
        if (getString(R.string.Search).contentEquals(item.getTitle())) {
            tracker.setScreenName("Home");
            tracker.send(new HitBuilders.EventBuilder().setAction("Search").build());
            // Returns whatever the search request reports instead of always consuming the event.
            return onSearchRequested();
        } else if (getString(R.string.Synchronize).contentEquals(item.getTitle())) {
            tracker.setScreenName("Home");
            tracker.send(new HitBuilders.EventBuilder().setAction("Synchronize").build());
            synchronize();
            return true;
        } else if (getString(R.string.About).contentEquals(item.getTitle())) {
            tracker.setScreenName("Home");
            tracker.send(new HitBuilders.EventBuilder().setAction("About").build());
            startActivity(new Intent(ActivityHome.this, ActivityAbout.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a short notice and queues a sync-all intent; the service handles intents one after
     * another, so repeated requests run as back-to-back syncs.
     */
    private void synchronize() {

        Snackbar.make(coordinatorLayout, R.string.Synchronization_started, Snackbar.LENGTH_SHORT).show();

        final Intent intent = new Intent(ActivityHome.this, SyncService.class);
        intent.setAction(SyncService.ACTION_SYNC_ALL);
        startService(intent);

    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String text) {
        // API level 24 added the flags overload; older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(text);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new receiver is registered on each start and removed in onStop, so progress broadcasts
        // sent while the activity is stopped are not shown.
        progressReceiver = new ProgressReceiver(coordinatorLayout);
        registerReceiver(progressReceiver, new IntentFilter(SyncService.ACTION_PROGRESS));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(progressReceiver);
    }

    private class ProgressReceiver extends BroadcastReceiver {

        private final CoordinatorLayout coordinatorLayout;

        public ProgressReceiver(CoordinatorLayout coordinatorLayout) {
            this.coordinatorLayout = coordinatorLayout;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String message = intent.getStringExtra(SyncService.EXTRA_MESSAGE);
            // A missing progress extra reads as -1 and never reaches the display threshold.
            final double progress = intent.getDoubleExtra(SyncService.EXTRA_PROGRESS, -1);
            // Only the final broadcast, at 1.0, shows its message, which covers both the success
            // outcomes and every error outcome.
            if (progress >= 1) {
                Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_SHORT).show();
            }
            // Newly stored data is read again by the tabs.
            if (intent.getBooleanExtra(SyncService.EXTRA_CHANGES, false)) {
                updateFragmentsAdapter();
            }
        }

    }

}
