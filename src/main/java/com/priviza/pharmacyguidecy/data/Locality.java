/*
 * Holds one locality: its UUID, its Greek and English names, the UUID of the city it belongs to,
 * and its position inherited from Place.
 */
package com.priviza.pharmacyguidecy.data;

public class Locality extends Place {
    private final String uuid;
    private final String nameEl;
    private final String nameEn;
    private final String cityUUID;

    /**
     * Unlike City, this constructor takes the Greek name before the English one, so arguments
     * passed in City's order store the two names swapped.
     */
    public Locality(String uuid, String nameEl, String nameEn, String cityUUID, double lat, double lng) {
        super(lat, lng);
        this.uuid = uuid;
        this.nameEl = nameEl;
        this.nameEn = nameEn;
        this.cityUUID = cityUUID;
    }

    public String getUUID() {
        return uuid;
    }

    public String getNameEl() {
        return nameEl;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getCityUUID() {
        return cityUUID;
    }
}
