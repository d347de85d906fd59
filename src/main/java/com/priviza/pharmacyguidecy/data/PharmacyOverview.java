package com.priviza.pharmacyguidecy.data;

/**
 * A row of the search lookup table: a pharmacy's name and its one-line address.
 */
public class PharmacyOverview {
    private final String name;
    private final String addressSummary;

    public PharmacyOverview(String name, String addressSummary) {
        this.name = name;
        this.addressSummary = addressSummary;
    }

    public String getName() {
        return name;
    }

    public String getAddressSummary() {
        return addressSummary;
    }
}
