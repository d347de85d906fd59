/*
 * Fills the pharmacy detail panel: distance, address, phone buttons and a directions button.
 * onCreateView only inflates the layout and caches the views. updateUI, called by ActivityPharmacy
 * at creation and on each location fix, writes every value and rebuilds the click intents, so it
 * must run after onCreateView.
 */
package com.priviza.pharmacyguidecy.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.priviza.pharmacyguidecy.R;
import com.priviza.pharmacyguidecy.data.City;
import com.priviza.pharmacyguidecy.data.Locality;
import com.priviza.pharmacyguidecy.data.Pharmacy;
import com.priviza.pharmacyguidecy.util.IntentUtils;
import com.priviza.pharmacyguidecy.util.LocationTools;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class FragmentPharmacyDetails extends Fragment {

    private TextView pharmacyDistance;
    private TextView pharmacyAddress;
    private TextView pharmacyAddressDetails;
    private Button pharmacyCallBusiness;
    private Button pharmacyCallHome;
    private ImageButton drivingDirections;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the view references kept in fields are what updateUI writes
        // to.
        View view = inflater.inflate(R.layout.fragment_pharmacy_details, null);
        view.setDrawingCacheEnabled(false);

        pharmacyDistance = view.findViewById(R.id.fragment_pharmacy_distance_l1);
        pharmacyAddress = view.findViewById(R.id.fragment_pharmacy_address);
        pharmacyAddressDetails = view.findViewById(R.id.fragment_pharmacy_address_details);
        pharmacyCallBusiness = view.findViewById(R.id.fragment_pharmacy_address_details_call_business);
        pharmacyCallHome = view.findViewById(R.id.fragment_pharmacy_address_details_call_home);
        drivingDirections = view.findViewById(R.id.fragment_pharmacy_address_details_directions_image_button);

        return view;
    }

    /**
     * The location may be null; the distance comes from LocationTools.distanceBetween.
     */
    void updateUI(Context context, Pharmacy pharmacy, Locality locality, City city, Location location) {
        Tracker tracker = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.global_tracker);
        tracker.setScreenName("Pharmacy");

        float distance = LocationTools.distanceBetween(pharmacy, location);
        // Values of 100 or more show ">99"; otherwise one decimal with a US locale, so the
        // separator is a dot, e.g. 3.456 becomes "3.5".
        pharmacyDistance.setText(distance >= 100 ? ">99" : String.format(Locale.US, "%.1f", distance));

        pharmacyAddress.setText(Pharmacy.getFullAddressWithoutDetailsAsOneLine(pharmacy, locality, city));
        String details = pharmacy.getAddressDetails();
        // Null or empty details hide the line entirely.
        if (details == null || details.isEmpty()) {
            pharmacyAddressDetails.setVisibility(View.GONE);
        } else {
            pharmacyAddressDetails.setText(pharmacy.getAddressDetails());
        }

        // These events are sent on each updateUI call, not when a button is pressed.
        tracker.send(new HitBuilders.EventBuilder()
                .setAction("Dial_business")
                .build());
        // The dial URI is the fixed "tel: +357" prefix followed by the stored number. The button
        // is enabled only when some app can handle the intent.
        Intent intentCallBusiness = new Intent(Intent.ACTION_DIAL);
        intentCallBusiness.setData(Uri.parse("tel: +357" + pharmacy.getBusinessPhone()));
        pharmacyCallBusiness.setEnabled(IntentUtils.isIntentAvailable(context, intentCallBusiness));
        pharmacyCallBusiness.setText(pharmacy.getBusinessPhone());
        pharmacyCallBusiness.setOnClickListener((View v) -> {
            startActivity(intentCallBusiness);
        });

        tracker.send(new HitBuilders.EventBuilder()
                .setAction("Dial_home")
                .build());
        Intent intentCallHome = new Intent(Intent.ACTION_DIAL);
        intentCallHome.setData(Uri.parse("tel: +357" + pharmacy.getHomePhone()));
        pharmacyCallHome.setEnabled(IntentUtils.isIntentAvailable(context, intentCallHome));
        pharmacyCallHome.setText(pharmacy.getHomePhone());
        pharmacyCallHome.setOnClickListener((View v) -> {
            startActivity(intentCallHome);
        });

        tracker.send(new HitBuilders.EventBuilder()
                .setAction("Directions")
                .build());
        double latitude = pharmacy.getLat();
        double longitude = pharmacy.getLng();

        // Disabled first; it is re-enabled only when both coordinates are non-zero and an app
        // handles the maps URL, so a zero in either coordinate leaves it off.
        drivingDirections.setEnabled(false);
        if (latitude != 0 && longitude != 0) {
            // The directions URL carries the pharmacy's coordinates as the destination.
            String geoQuery = "http://maps.google.com/maps?daddr=" + latitude + "," + longitude;
            Intent intentDirections = new Intent(Intent.ACTION_VIEW, Uri.parse(geoQuery));
            drivingDirections.setEnabled(IntentUtils.isIntentAvailable(context, intentDirections));
            drivingDirections.setOnClickListener((View v) -> {
                startActivity(intentDirections);
            });
        }
    }

}
