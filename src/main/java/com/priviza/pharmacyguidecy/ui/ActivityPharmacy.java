/*
 * Shows one pharmacy on a map alongside a details fragment, and keeps the user's distance to it
 * current. onCreate reads the pharmacy from the intent and loads its locality and city from the
 * database. It then asks for the map and fills the details fragment. While the activity is
 * resumed, a one-off last-location lookup and a stream of fused location updates both store the
 * newest fix in mLastKnownLocation and refresh the fragment. The "You" menu item fits the camera
 * around the pharmacy and the user, and "Share" hands the pharmacy to SharingTools.
 */
package com.priviza.pharmacyguidecy.ui;

import android.support.v7.app.ActionBar;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.priviza.pharmacyguidecy.R;
import com.priviza.pharmacyguidecy.data.City;
import com.priviza.pharmacyguidecy.data.Locality;
import com.priviza.pharmacyguidecy.data.Pharmacy;
import com.priviza.pharmacyguidecy.db.DatabaseHelper;
import com.priviza.pharmacyguidecy.util.SharingTools;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Activity containing a map fragment and a pharmacy details fragment of a specific, user-selected
 * pharmacy from a list of many (e.g. all found within a locality, or nearby to the user).
 */
public class ActivityPharmacy extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Intent extra key for the serialized Pharmacy to show. ActivitySearchable and
     * NearbyPharmaciesListAdapter put it, and onCreate reads it back.
     */
    public static final String SELECTED_PHARMACY_KEY = "SELECTED_PHARMACY_KEY";

    /**
     * Camera zoom used once in onMapReady to center on the pharmacy; zoomAndCenter fits bounds
     * instead.
     */
    public static final int PREFERRED_ZOOM_LEVEL = 15;

    // The entry points to the Fused Location Provider.
    private FusedLocationProviderClient mFusedLocationClient;

    // The most recently received location of the user, or null if none is known yet.
    private Location mLastKnownLocation;

    // Used in checking for changes in location.
    private LocationRequest mLocationRequest;
    /**
     * Registered in onResume and removed in onPause, so fixes arrive only while the activity is in
     * the foreground.
     */
    private LocationCallback mLocationCallback;

    /**
     * Filled in onCreate: the pharmacy from the intent, its locality and city from the database,
     * and its coordinates as a LatLng reused by the map.
     */
    private Pharmacy pharmacy = null;
    private Locality locality = null;
    private City city = null;
    private LatLng pharmacyLocation = null;

    private CoordinatorLayout coordinatorLayout;
    /**
     * The indefinite "enable location" prompt from onResume, kept so the location callback can
     * dismiss it once a fix arrives.
     */
    private Snackbar snackbar = null;

    /**
     * Null until onMapReady runs, which zoomAndCenter checks before adding a marker.
     */
    private GoogleMap map = null;

    private AdView adView;

    private MapFragment mapFragment;
    private FragmentPharmacyDetails fragmentPharmacyDetails;

    /**
     * User position marker, created by whichever of onMapReady or zoomAndCenter first has both a
     * map and a fix; after that only zoomAndCenter moves it.
     */
    private Marker myLocationMarker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pharmacy);

        coordinatorLayout = findViewById(R.id.activity_pharmacy_coordinator_layout);

        // Set up the location request.
        mLocationRequest = new LocationRequest();
        // High accuracy, with updates requested every 10000 ms but accepted as often as every 5000
        // ms.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Any result proves location works, so the prompt is dismissed. Each location in
                // the batch is stored and pushed to the fragment in turn, so the last one is what
                // remains.
                if (locationResult != null) {
                    // Dismiss the "enable location" snack-bar.
                    if (snackbar != null) {
                        snackbar.dismiss();
                    }
                    for (Location location : locationResult.getLocations()) {
                        // Update UI with last known location.
                        mLastKnownLocation = location;
                        updateFragment();
                    }
                }
            }
        };

        // Construct a FusedLocationProviderClient.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        MobileAds.initialize(this, getString(R.string.ad_unit_id));

        adView = findViewById(R.id.activity_pharmacy_adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The locality is found by the pharmacy's UUID and the city by the locality's UUID; the
        // map marker, the address line and the fragment all need all three.
        pharmacy = (Pharmacy) getIntent().getSerializableExtra(SELECTED_PHARMACY_KEY);
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(this);
        locality = databaseHelper.getLocalityByUUID(pharmacy.getLocalityUUID());
        city = databaseHelper.getCityByUUID(locality.getCityUUID());

        pharmacyLocation = new LatLng(pharmacy.getLat(), pharmacy.getLng());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (pharmacy != null)  { // TODO: if it is null, go back to main activity
                actionBar.setTitle(pharmacy.getName());
            }
        }

        // Both fragments come from the layout set above, so they exist only after setContentView;
        // getMapAsync later calls onMapReady.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.activity_pharmacy_map);
        mapFragment.getMapAsync(this);

        fragmentPharmacyDetails = (FragmentPharmacyDetails) getFragmentManager().findFragmentById(R.id.activity_pharmacy_details);
        // This first refresh runs with mLastKnownLocation still null; later refreshes from
        // onResume or the callback supply the location.
        updateFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One-off lookup of the cached location. On null, an indefinite snackbar is shown whose
        // action opens the system location settings; otherwise the fix is stored and the fragment
        // refreshed.
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, location -> {
                    // Got last known location. In some rare situations this can be null.
                    if (location == null) {
                        snackbar = Snackbar.make(coordinatorLayout, R.string.Cannot_get_location, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(R.string.Enable_location, view -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
                        snackbar.show();
                    } else {
                        mLastKnownLocation = location;
                        updateFragment();
                    }
                });
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
        if (adView != null) {
            adView.resume();
        }

    }

    @Override
    protected void onPause() {
        // Stops the updates started in onResume before the activity leaves the foreground.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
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
    public void onMapReady(GoogleMap map) {
        this.map = map;
        if (pharmacy != null) {
            // Centers on the pharmacy at the preferred zoom and adds a green pin whose info window
            // opens at once with the name and one-line address.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(pharmacyLocation, PREFERRED_ZOOM_LEVEL));
            map.addMarker(new MarkerOptions()
                    .title(pharmacy.getName())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.green_pin_50))
                    .snippet(Pharmacy.getFullAddressWithoutDetailsAsOneLine(pharmacy, locality, city))
                    .position(pharmacyLocation))
                    .showInfoWindow();
        }

        // Show current location
        if (mLastKnownLocation != null) {
            // Drawn only if a fix had already arrived; otherwise zoomAndCenter adds it later.
            myLocationMarker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_maps_indicator_current_position)));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items get no ids, so onOptionsItemSelected tells them apart by comparing titles with
        // the same string resources.
        menu.add(R.string.You).setIcon(R.drawable.ic_location_searching_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(R.string.Share).setIcon(R.drawable.ic_share_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A tracker is built on each selection; the "You" and "Share" branches each log an event
        // before acting.
        Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (getString(R.string.You).contentEquals(item.getTitle())) {
            tracker.setScreenName("Map");
            tracker.send(new HitBuilders.EventBuilder()
                    .setAction("Map-You")
                    .build());
            zoomAndCenter();
            return true;
        } else if (getString(R.string.Share).contentEquals(item.getTitle())) {
            tracker.setScreenName("Pharmacy");
            tracker.send(new HitBuilders.EventBuilder()
                    .setAction("Share")
                    .build());
            SharingTools.share(this, pharmacy);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void zoomAndCenter() {
        // Without a fix there is nothing to frame, so a short snackbar is shown instead.
        if (mLastKnownLocation == null) {
            Snackbar.make(coordinatorLayout, R.string.Waiting_for_location, Snackbar.LENGTH_SHORT).show();
            return;
        }
        // The marker is created on first use once the map exists; otherwise the existing marker is
        // moved to the latest fix.
        if (myLocationMarker == null && map != null) {
            myLocationMarker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(
                            mLastKnownLocation.getLatitude(),
                            mLastKnownLocation.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_maps_indicator_current_position)));
        } else if (myLocationMarker != null) {
            myLocationMarker.setPosition(new LatLng(
                    mLastKnownLocation.getLatitude(),
                    mLastKnownLocation.getLongitude()));
        }
        // The box starts as the pharmacy's point and grows to include the user. For example,
        // pharmacy lat 35.10 and user lat 34.95 give north 35.10 and south 34.95; longitudes work
        // the same way.
        double north = pharmacy.getLat();
        double south = pharmacy.getLat();
        double east = pharmacy.getLng();
        double west = pharmacy.getLng();
        if (mLastKnownLocation != null) {
            double latitude = mLastKnownLocation.getLatitude();
            double longitude = mLastKnownLocation.getLongitude();
            if (north < latitude) {
                north = latitude;
            }
            if (south > latitude) {
                south = latitude;
            }
            if (east < longitude) {
                east = longitude;
            }
            if (west > longitude) {
                west = longitude;
            }
        }
        LatLng southwest = new LatLng(south, west);
        LatLng northeast = new LatLng(north, east);
        // Animates to fit both points with 64 pixels of padding. It gets the map through
        // getMapAsync, so it waits for the map if needed.
        mapFragment.getMapAsync(map -> map.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
                southwest, northeast
        ), 64)));
    }

    private void updateFragment() {
        // The location may be null here; the fragment receives it as is.
        fragmentPharmacyDetails.updateUI(this, pharmacy, locality, city, mLastKnownLocation);
    }
}
