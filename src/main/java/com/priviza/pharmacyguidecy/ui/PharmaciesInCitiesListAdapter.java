/*
 * Lays out a list that groups pharmacies under city header rows, in the order of the given city
 * vector. The constructor builds the whole flat row sequence up front: it finds each pharmacy's
 * city through the locality and city maps from DatabaseHelper, buckets the pharmacies per city,
 * and then writes each city followed by its bucket. getCount, getItem and getView all index that
 * flat vector, and getView sends each entry to the city or pharmacy view builder by its type.
 * Pharmacy rows show a distance in kilometres and open ActivityPharmacy when tapped.
 */
package com.priviza.pharmacyguidecy.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priviza.pharmacyguidecy.R;
import com.priviza.pharmacyguidecy.data.City;
import com.priviza.pharmacyguidecy.data.Locality;
import com.priviza.pharmacyguidecy.data.Pharmacy;
import com.priviza.pharmacyguidecy.data.Place;
import com.priviza.pharmacyguidecy.db.DatabaseHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class PharmaciesInCitiesListAdapter extends BaseAdapter {
    public static final String TAG = "com.priviza.pharmacyguidecy.ui.PharmaciesInCitiesListAdapter";
    private final Context context;
    /**
     * Distance for each pharmacy, in metres. Every listed pharmacy needs an entry, because
     * getPharmacyView unboxes the Float.
     */
    private final Map<Pharmacy, Float> pharmacyDistances;

    private final Map<String, City> citiesMap;

    private final Map<String, Locality> localitiesMap;
    private final LayoutInflater layoutInflater;
    private final Vector<City> sortedCities;
    /**
     * The keys are City objects, so lookups depend on City's equals and hashCode.
     */
    private final Map<City, Vector<Pharmacy>> citiesToPharmaciesMap;
    private final Vector<Place> places;  // each city followed by its pharmacies

    public PharmaciesInCitiesListAdapter(final Context context, final Vector<Pharmacy> pharmacies,
                                         final Map<Pharmacy, Float> pharmacyDistances, final Vector<City> cities) {
        this.context = context;
        this.pharmacyDistances = pharmacyDistances;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper(context);
        citiesMap = dbHelper.getAllCitiesMap();
        localitiesMap = dbHelper.getAllLocalitiesMap();
        // The caller's vector is kept as given, and its order sets the order of the headers.
        sortedCities = cities;
        citiesToPharmaciesMap = new HashMap<>();
        // Each city gets an empty bucket first. A city with no pharmacies still appears as a
        // header with nothing under it.
        for (City city : cities) {
            citiesToPharmaciesMap.put(city, new Vector<Pharmacy>());
        }

        for (Pharmacy pharmacy : pharmacies) {
            // Each pharmacy's city must be one of the given cities, or the bucket lookup returns
            // null. Within a bucket, pharmacies keep their input order.
            City city = citiesMap.get(localitiesMap.get(pharmacy.getLocalityUUID()).getCityUUID());
            citiesToPharmaciesMap.get(city).add(pharmacy);
        }

        // Example: cities [A, B] and pharmacies p1 in B, p2 in A and p3 in B give places [A, p2,
        // B, p1, p3].
        places = new Vector<>();
        for (City city : sortedCities) {
            places.add(city);
            for (Pharmacy p : citiesToPharmaciesMap.get(city)) {
                places.add(p);
            }
        }
    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public Object getItem(int i) {
        return places.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, since rows have no stable key of their own.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        Place place = places.elementAt(position);
        if (place instanceof Pharmacy) {
            return getPharmacyView((Pharmacy) place, convertView, viewGroup);
        }
        if (place instanceof City) {
            return getCityView((City) place, convertView, viewGroup);
        }
        // Unlike the ArrayAdapter variants, an unexpected entry here is thrown rather than shown
        // as text.
        throw new RuntimeException("Unknown place type: " + place);
    }

    public View getCityView(final City city, View convertView, ViewGroup viewGroup) {
        // convertView and viewGroup are not used, so a fresh header view is inflated on each call.
        View listItem = layoutInflater.inflate(R.layout.city_item, null);

        String cityName = city.getLocalizationName();
        TextView cityNameTextView = listItem.findViewById(R.id.city_item_name);
        cityNameTextView.setText(cityName);

        return listItem;
    }

    public View getPharmacyView(final Pharmacy pharmacy, View convertView, ViewGroup viewGroup) {
        View listItem = layoutInflater.inflate(R.layout.nearby_pharmacy_item, null);
        if (pharmacy != null) {
            String pharmacyName = pharmacy.getName();
            Locality locality = localitiesMap.get(pharmacy.getLocalityUUID());
            String address = Pharmacy.getFullAddressWithoutDetailsAsOneLine(pharmacy,
                    locality,
                    citiesMap.get(locality.getCityUUID()));

            // Example: 2340 metres gives 2.34 km and shows "2.3", while 150000 metres shows ">99".
            // The decimal separator follows the default locale.
            double distanceInKM = pharmacyDistances.get(pharmacy) / 1000.0; // into km
            String distString;
            if (distanceInKM >= 100.0) {
                distString = ">99";
            } else {
                distString = String.format("%.1f", distanceInKM);
            }

            TextView distanceTextView = listItem.findViewById(R.id.pharmacy_item_distance_l1);
            distanceTextView.setText(distString);

            TextView nameTextView = listItem.findViewById(R.id.pharmacy_item_name);
            TextView addrTextView = listItem.findViewById(R.id.pharmacy_item_address);

            nameTextView.setText(pharmacyName);
            addrTextView.setText(address);

            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Uses the context captured by the constructor, because BaseAdapter has no
                    // getContext.
                    Intent intent = new Intent(context, ActivityPharmacy.class);
                    intent.putExtra(ActivityPharmacy.SELECTED_PHARMACY_KEY, pharmacy);
                    context.startActivity(intent);
                }
            });

        }
        return listItem;
    }
}
