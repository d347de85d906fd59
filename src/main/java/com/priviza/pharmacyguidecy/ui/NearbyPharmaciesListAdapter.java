/*
 * Lists pharmacies with their distance, name and one-line address, and opens ActivityPharmacy for
 * a tapped row. The constructor loads every city and locality into maps once, so each row resolves
 * its locality and city by UUID without a query. The caller supplies each pharmacy's distance in a
 * map keyed by the Pharmacy object.
 */
package com.priviza.pharmacyguidecy.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.priviza.pharmacyguidecy.R;
import com.priviza.pharmacyguidecy.data.City;
import com.priviza.pharmacyguidecy.data.Locality;
import com.priviza.pharmacyguidecy.data.Pharmacy;
import com.priviza.pharmacyguidecy.db.DatabaseHelper;

import java.util.Map;
import java.util.Vector;

public class NearbyPharmaciesListAdapter extends ArrayAdapter<Pharmacy> {

    private final Vector<Pharmacy> pharmacies;

    /**
     * Loaded once in the constructor; getView finds the locality by the pharmacy's UUID, then the
     * city by the locality's UUID.
     */
    private final Map<String, City> citiesMap;
    private final Map<String, Locality> localitiesMap;

    /**
     * Values are divided by 1000 in getView to show kilometres, and are looked up by the same
     * Pharmacy instance held in the list.
     */
    private final Map<Pharmacy, Float> distances;

    private final LayoutInflater layoutInflater;

    public NearbyPharmaciesListAdapter(Context context, Vector<Pharmacy> pharmacies, Map<Pharmacy, Float> distances) {
        super(context, R.layout.nearby_pharmacy_item, pharmacies);
        this.pharmacies = pharmacies;
        this.distances = distances;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
        citiesMap = databaseHelper.getAllCitiesMap();
        localitiesMap = databaseHelper.getAllLocalitiesMap();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call; the recycled convertView is not reused.
        convertView = layoutInflater.inflate(R.layout.nearby_pharmacy_item, null);
        final Pharmacy pharmacy = pharmacies.get(position);

        if (pharmacy != null) {
            String name = pharmacy.getName();
            String detailedAddress = Pharmacy.getFullAddressWithoutDetailsAsOneLine(pharmacy,
                    localitiesMap.get(pharmacy.getLocalityUUID()),
                    citiesMap.get(localitiesMap.get(pharmacy.getLocalityUUID()).getCityUUID()));
            // distance in km
            double distance = distances.get(pharmacy) / 1000.0;


            TextView pharmacyDistance = convertView.findViewById(R.id.pharmacy_item_distance_l1);
            // Examples: 1234 gives "1.2", and 150000 gives ">99". Formatting uses the default
            // locale.
            pharmacyDistance.setText(distance >= 100 ? ">99" : String.format("%.1f", distance));

            TextView pharmacyName = convertView.findViewById(R.id.pharmacy_item_name);
            TextView pharmacyAddress = convertView.findViewById(R.id.pharmacy_item_address);
            pharmacyName.setText(name);
            pharmacyAddress.setText(detailedAddress);
            // A tap passes this row's pharmacy as the extra that ActivityPharmacy reads in
            // onCreate.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ActivityPharmacy.class);
                    intent.putExtra(ActivityPharmacy.SELECTED_PHARMACY_KEY, pharmacy);
                    getContext().startActivity(intent);
                }
            });
        }

        return convertView;
    }
}
