/*
 * Holds one pharmacy's id, name, address parts, locality UUID and two phone numbers, with its
 * position from Place. A pharmacy reaches its city only through its locality. The static address
 * builder therefore needs the Locality and City the caller looked up for it, and
 * containsCoordinates tells the caller whether the position can be used.
 */
package com.priviza.pharmacyguidecy.data;

public class Pharmacy extends Place {
    private final int id;
    private final String name;
    private final String address;
    private final String addressPostalCode;
    private final String addressDetails;
    private final String localityUUID;
    private final String businessPhone;
    private final String homePhone;

    public Pharmacy(int id, String name, String address, String addressPostalCode, String addressDetails,
                    String localityUUID, String businessPhone, String homePhone, double lat, double lng) {
        super(lat, lng);
        this.id = id;
        this.name = name;
        this.address = address;
        this.addressPostalCode = addressPostalCode;
        this.addressDetails = addressDetails;
        this.localityUUID = localityUUID;
        this.businessPhone = businessPhone;
        this.homePhone = homePhone;
    }

    /**
     * The address, the locality and, unless it has the locality's name, the city, as the lookup
     * table stores them: "Main Street 1, Strovolos, Nicosia".
     */
    public static String getFullAddressWithoutDetailsAsOneLine(Pharmacy pharmacy, Locality locality, City city) {
        // Only Greek names are used, whatever the phone's language. Address "Main 9" in locality
        // "Στρόβολος" of city "Λευκωσία" gives "Main 9, Στρόβολος, Λευκωσία". A locality named
        // "Λευκωσία" matches the city ignoring case, so the city is left off: "Main 7, Λευκωσία".
        String localityName = locality.getNameEl();
        return pharmacy.getAddress() + ", " + localityName
                + (localityName.equalsIgnoreCase(city.getNameEl()) ? "" : ", " + city.getNameEl());
    }

    /**
     * A coordinate of exactly 0 counts as missing.
     */
    public boolean containsCoordinates() {
        // Both values must be nonzero, so a pharmacy stored at latitude 0 and longitude 33.25
        // returns false.
        return getLat() != 0 && getLng() != 0;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getAddressPostalCode() {
        return addressPostalCode;
    }

    public String getAddressDetails() {
        return addressDetails;
    }

    public String getLocalityUUID() {
        return localityUUID;
    }

    public String getBusinessPhone() {
        return businessPhone;
    }

    public String getHomePhone() {
        return homePhone;
    }
}
