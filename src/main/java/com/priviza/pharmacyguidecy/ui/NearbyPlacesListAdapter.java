/*
 * Builds ListView rows from a mixed vector of City and Pharmacy entries, where pharmacy rows also
 * show a distance in kilometres. The constructor loads the city and locality lookup maps once from
 * DatabaseHelper. getView then maps each pharmacy's locality key to a Locality, and that
 * locality's city key to a City, to build a one-line address. City rows show only a name, and
 * pharmacy rows open ActivityPharmacy when tapped. A null entry or any other Place type becomes a
 * plain warning TextView.
 */
package com.priviza.pharmacyguidecy.ui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.priviza.pharmacyguidecy.R;
import com.priviza.pharmacyguidecy.data.City;
import com.priviza.pharmacyguidecy.data.Locality;
import com.priviza.pharmacyguidecy.data.Pharmacy;
import com.priviza.pharmacyguidecy.data.Place;
import com.priviza.pharmacyguidecy.db.DatabaseHelper;

import java.util.Map;
import java.util.Vector;

public class NearbyPlacesListAdapter extends ArrayAdapter<Place> {
    private final Vector<Place> places;
    /**
     * Distance for each pharmacy, in metres. Every Pharmacy in places needs an entry here, because
     * getView unboxes the Float.
     */
    private final Map<Pharmacy, Float> distances;
    private final Map<String, City> citiesMap;

    public static final String TAG = "CPG";
    private final Map<String, Locality> localitiesMap;
    private final LayoutInflater layoutInflater;

    public NearbyPlacesListAdapter(Context context, Vector<Place> places, Map<Pharmacy, Float> distances) {
        // The same vector goes to super, so ArrayAdapter's count and positions index places
        // directly.
        super(context, R.layout.nearby_pharmacy_item, places);
        this.places = places;
        this.distances = distances;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both lookup maps are read once here, so getView does no database work per row.
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
        citiesMap = databaseHelper.getAllCitiesMap();
        localitiesMap = databaseHelper.getAllLocalitiesMap();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        Place place = places.get(position);
        // A null entry, or a Place that is neither a Pharmacy nor a City, is logged and shown as
        // text rather than thrown.
        if (place == null || !(place instanceof Pharmacy || place instanceof City)) {
            Log.w(TAG, "Invalid place: " + place);
            TextView textView = new TextView(getContext());
            view = textView;
            textView.setText("Invalid place: " + place);
        } else {
            if (place instanceof City) {
                view = layoutInflater.inflate(R.layout.city_item, null);

                String cityName = ((City) place).getLocalizationName();
                TextView cityNameTextView = view.findViewById(R.id.city_item_name);
                cityNameTextView.setText(cityName);
            } else {
                view = layoutInflater.inflate(R.layout.nearby_pharmacy_item, null);

                final Pharmacy pharmacy = (Pharmacy) place;

                String pharmacyName = pharmacy.getName();
                // A pharmacy only stores a locality key, so building the address takes two
                // lookups: the pharmacy's locality, then that locality's city.
                Locality locality = localitiesMap.get(pharmacy.getLocalityUUID());
                String address = Pharmacy.getFullAddressWithoutDetailsAsOneLine(pharmacy,
                        locality,
                        citiesMap.get(locality.getCityUUID()));

                double distanceInKM = distances.get(pharmacy) / 1000.0; // into km
                String distString;
                // Example: 2340 metres gives 2.34 km and shows "2.3", while 150000 metres gives
                // 150.0 km and shows ">99". String.format uses the default locale, so the decimal
                // separator may be a comma.
                if (distanceInKM >= 100.0) {
                    distString = ">99";
                } else {
                    distString = String.format("%.1f", distanceInKM);
                }

                TextView distanceTextView = view.findViewById(R.id.pharmacy_item_distance_l1);
                distanceTextView.setText(distString);

                TextView nameTextView = view.findViewById(R.id.pharmacy_item_name);
                TextView addrTextView = view.findViewById(R.id.pharmacy_item_address);

                nameTextView.setText(pharmacyName);
                addrTextView.setText(address);

                // The listener captures this row's pharmacy and sends it as an intent extra, so
                // putExtra needs Pharmacy to be Parcelable or Serializable.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(getContext(), ActivityPharmacy.class);
                        intent.putExtra(ActivityPharmacy.SELECTED_PHARMACY_KEY, pharmacy);
                        getContext().startActivity(intent);
                    }
                });

            }
        }

        return view;
    }
}
