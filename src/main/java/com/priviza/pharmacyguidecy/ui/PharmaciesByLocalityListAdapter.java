/*
 * Builds one ListView row per Pharmacy, showing the pharmacy's name and a one-line address. The
 * address comes from the city and locality maps, which the constructor reads once from
 * DatabaseHelper. A pharmacy's locality key finds its Locality, and that locality's city key finds
 * its City. Tapping a row starts ActivityPharmacy with the tapped pharmacy as an extra.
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

public class PharmaciesByLocalityListAdapter extends ArrayAdapter<Pharmacy> {
    private final Vector<Pharmacy> pharmacies;
    private final Map<String, City> citiesMap;

    private final Map<String, Locality> localitiesMap;
    private final LayoutInflater layoutInflater;

    public PharmaciesByLocalityListAdapter(Context context, Vector<Pharmacy> pharmacies) {
        // The vector passed to super sets the count, and the layout id only matters to
        // ArrayAdapter's default getView, which is overridden here.
        super(context, R.layout.pharmacy_item, pharmacies);
        this.pharmacies = pharmacies;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
        citiesMap = databaseHelper.getAllCitiesMap();
        localitiesMap = databaseHelper.getAllLocalitiesMap();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, so convertView plays no part in the result.
        View listItem = layoutInflater.inflate(R.layout.pharmacy_item, null);
        final Pharmacy pharmacy = pharmacies.get(position);
        // A null entry still returns the inflated row, just with its text views left unfilled and
        // no click listener.
        if (pharmacy != null) {
            String pharmacyName = pharmacy.getName();
            Locality locality = localitiesMap.get(pharmacy.getLocalityUUID());
            // The locality must be found by its key, since its city key is read right away.
            String address = Pharmacy.getFullAddressWithoutDetailsAsOneLine(pharmacy,
                    locality,
                    citiesMap.get(locality.getCityUUID()));

            TextView nameTextView = listItem.findViewById(R.id.pharmacy_item_name);
            TextView addrTextView = listItem.findViewById(R.id.pharmacy_item_address);

            nameTextView.setText(pharmacyName);
            addrTextView.setText(address);

            // The pharmacy is final so the listener can capture it and pass it to ActivityPharmacy
            // under SELECTED_PHARMACY_KEY.
            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Intent intent = new Intent(getContext(), ActivityPharmacy.class);
                    intent.putExtra(ActivityPharmacy.SELECTED_PHARMACY_KEY, pharmacy);
                    getContext().startActivity(intent);
                }
            });

        }
        return listItem;
    }
}
