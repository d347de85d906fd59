/*
 * Shows a mixed vector of City and Pharmacy entries as ListView rows, with no distance column. The
 * constructor loads the city and locality maps from DatabaseHelper once. getView picks a layout by
 * the entry's type: City rows show a name, and Pharmacy rows show a name plus a one-line address
 * built from the pharmacy's locality and that locality's city. A pharmacy row opens
 * ActivityPharmacy on tap, and a null or unknown entry is logged and shown as text.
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

public class PlacesListAdapter extends ArrayAdapter<Place> {
    private final Vector<Place> places;
    private final Map<String, City> citiesMap;

    public static final String TAG = "CPG";
    private final Map<String, Locality> localitiesMap;
    private final LayoutInflater layoutInflater;

    public PlacesListAdapter(Context context, Vector<Place> places) {
        // The layout id given to super only serves ArrayAdapter's default getView, which is
        // overridden here.
        super(context, R.layout.pharmacy_item, places);
        this.places = places;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
        // The maps are loaded once at construction time, so rows reflect the database as it was
        // when the adapter was made.
        citiesMap = databaseHelper.getAllCitiesMap();
        localitiesMap = databaseHelper.getAllLocalitiesMap();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        Place place = places.get(position);
        // A null entry, or a Place that is neither a Pharmacy nor a City, produces a warning
        // TextView instead of an exception, so one bad entry does not break the whole list.
        if (place == null || !(place instanceof Pharmacy || place instanceof City)) {
            Log.w(TAG, "Invalid place: " + place);
            TextView textView = new TextView(getContext());
            view = textView;
            textView.setText("Invalid place: " + place);
        } else {
            if (place instanceof City) {
                // Inflating with a null root builds a fresh view each call, and convertView is not
                // used.
                view = layoutInflater.inflate(R.layout.city_item, null);
                String cityName = ((City) place).getLocalizationName();
                TextView nameTextView = view.findViewById(R.id.city_item_name);
                nameTextView.setText(cityName);
            } else { // place is pharmacy
                view = layoutInflater.inflate(R.layout.pharmacy_item, null);
                final Pharmacy pharmacy = (Pharmacy) place;
                String pharmacyName = pharmacy.getName();
                // The address needs two lookups: the pharmacy's locality by its key, then that
                // locality's city by the locality's city key.
                Locality locality = localitiesMap.get(pharmacy.getLocalityUUID());
                String address = Pharmacy.getFullAddressWithoutDetailsAsOneLine(pharmacy,
                        locality,
                        citiesMap.get(locality.getCityUUID()));
                TextView nameTextView = view.findViewById(R.id.pharmacy_item_name);
                TextView addrTextView = view.findViewById(R.id.pharmacy_item_address);
                nameTextView.setText(pharmacyName);
                addrTextView.setText(address);
                // The tapped pharmacy is passed as an extra under SELECTED_PHARMACY_KEY, so it
                // must be Parcelable or Serializable for putExtra.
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
