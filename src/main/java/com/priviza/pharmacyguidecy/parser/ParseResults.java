/*
 * Carries everything Parser.fromJSON extracts from one response: the feed's lastUpdated value plus
 * lists of cities, localities, pharmacies and on-call entries. The constructor is package-private,
 * so instances come from the parser package. The getters hand back the stored lists themselves, so
 * a caller that changes a list changes what every other holder of this object sees.
 */
package com.priviza.pharmacyguidecy.parser;

import com.priviza.pharmacyguidecy.data.City;
import com.priviza.pharmacyguidecy.data.Locality;
import com.priviza.pharmacyguidecy.data.OnCall;
import com.priviza.pharmacyguidecy.data.Pharmacy;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializing an instance succeeds only if City, Locality, Pharmacy and OnCall are serializable as
 * well.
 */
public class ParseResults implements Serializable {
    private final long lastUpdated;

    private final ArrayList<City> cities;
    private final ArrayList<Locality> localities;
    private final ArrayList<Pharmacy> pharmacies;
    private final ArrayList<OnCall> onCalls;

    ParseResults(long lastUpdated, ArrayList<City> cities,
                 ArrayList<Locality> localities, ArrayList<Pharmacy> pharmacies,
                 ArrayList<OnCall> onCalls) {
        this.cities = cities;
        this.localities = localities;
        this.pharmacies = pharmacies;
        this.lastUpdated = lastUpdated;
        this.onCalls = onCalls;
    }

    /**
     * Returns true when at least one of the first three lists is non-empty, and on-calls are
     * ignored. For example, 0 cities, 0 localities, 0 pharmacies and 5 on-calls gives false. All
     * lists must be non-null, which Parser guarantees.
     */
    public boolean requiresIndexUpdate() {
        return this.cities.size() > 0 || this.localities.size() > 0 ||
                this.pharmacies.size() > 0;
    }

    public long getLastUpdated() {
        return this.lastUpdated;
    }

    public ArrayList<City> getCities() {
        return this.cities;
    }

    public ArrayList<Locality> getLocalities() {
        return this.localities;
    }

    public ArrayList<Pharmacy> getPharmacies() {
        return this.pharmacies;
    }

    public ArrayList<OnCall> getOnCalls() {return this.onCalls;}
}
