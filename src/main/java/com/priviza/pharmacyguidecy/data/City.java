package com.priviza.pharmacyguidecy.data;

import java.util.Locale;

public class City extends Place {
    private final String uuid;
    private final String nameEn;
    private final String nameEl;

    public City(String uuid, String nameEn, String nameEl, double lat, double lng) {
        super(lat, lng);
        this.uuid = uuid;
        this.nameEn = nameEn;
        this.nameEl = nameEl;
    }

    public String getUUID() {
        return uuid;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getNameEl() {
        return nameEl;
    }

    /**
     * The Greek name on a phone set to Greek, else the English one.
     */
    public String getLocalizationName() {
        return "el".equals(Locale.getDefault().getLanguage()) ? nameEl : nameEn;
    }

    /**
     * Cities read at different times are the same city when their UUIDs match.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof City && uuid.equals(((City) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
