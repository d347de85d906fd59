package com.priviza.pharmacyguidecy.data;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The pharmacies on call on one date (yyyy-MM-dd), their ids kept as the backend sends them: one
 * comma-separated string.
 */
public class OnCall implements Serializable {
    private final String date;
    private final String pharmacyIds;

    public OnCall(String date, String pharmacyIds) {
        this.date = date;
        this.pharmacyIds = pharmacyIds;
    }

    public String getDate() {
        return date;
    }

    public String getPharmacyIds() {
        return pharmacyIds;
    }

    public Set<Integer> getPharmacyIdsAsSet() {
        Set<Integer> ids = new HashSet<>();
        for (String id : pharmacyIds.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Integer.parseInt(id.trim()));
            }
        }
        return ids;
    }
}
