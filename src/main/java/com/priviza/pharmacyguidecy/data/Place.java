package com.priviza.pharmacyguidecy.data;

import java.io.Serializable;

/**
 * What cities, localities and pharmacies have in common: a position that distances are measured
 * from.
 */
public class Place implements Serializable {

    /**
     * Answered by LocationTools.findNearestPlace when no place is near enough.
     */
    public static final Place UNKNOWN_PLACE = new Place(0, 0);

    private final double lat;
    private final double lng;

    Place(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
