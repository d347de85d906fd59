/*
 * Converts a JSON response string into ParseResults. fromJSON first requires status "ok" and a
 * lastUpdated number, then calls the four array readers. Each reader needs its array key, walks
 * the elements in order and builds one data object per element. A missing key or a value of the
 * wrong type raises org.json's JSONException, which stops the whole parse with no partial result.
 * ParserException is thrown only for a bad status.
 */
package com.priviza.pharmacyguidecy.parser;

import com.priviza.pharmacyguidecy.data.City;
import com.priviza.pharmacyguidecy.data.Locality;
import com.priviza.pharmacyguidecy.data.OnCall;
import com.priviza.pharmacyguidecy.data.Pharmacy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {
    public static ParseResults fromJSON(String data) throws JSONException, ParserException {
        JSONObject json = new JSONObject(data);

        String status = json.getString("status");
        // For example, "status":"error" throws ParserException with the message "Invalid status:
        // error". A missing status key throws JSONException from getString instead.
        if (!("ok".equals(status))) {
            throw new ParserException("Invalid status: " + status);
        }

        // org.json's getLong also accepts a numeric string, such as "1421000000".
        long lastUpdated = json.getLong("lastUpdated");

        ArrayList<City> cities = citiesFromJSON(json);
        ArrayList<Locality> localities = localitiesFromJSON(json);
        ArrayList<Pharmacy> pharmacies = pharmaciesFromJSON(json);
        ArrayList<OnCall> onCalls = onCallsFromJSON(json);

        return new ParseResults(lastUpdated, cities, localities, pharmacies, onCalls);
    }

    public static ArrayList<City> citiesFromJSON(JSONObject json)
            throws JSONException, ParserException {
        JSONArray jsonCities = json.getJSONArray("cities");
        // The list is presized to the array length, so adding one object per element never grows
        // it.
        ArrayList<City> cities = new ArrayList<City>(jsonCities.length());

        for (int i = 0; i < jsonCities.length(); ++i) {
            JSONObject jsonCity = jsonCities.getJSONObject(i);

            String cityUUID = jsonCity.getString("UUID");
            String cityNameEl = jsonCity.getString("nameEl");
            String cityNameEn = jsonCity.getString("nameEn");
            double lat = jsonCity.getDouble("lat");
            double lng = jsonCity.getDouble("lng");

            // City receives nameEn before nameEl, which is the opposite order from the Locality
            // call below, so check each constructor's parameter order before editing either call.
            City city = new City(cityUUID, cityNameEn, cityNameEl, lat, lng);

            cities.add(city);
        }

        return cities;
    }

    public static ArrayList<Locality> localitiesFromJSON(JSONObject json)
            throws JSONException, ParserException {
        JSONArray jsonLocalities = json.getJSONArray("localities");
        ArrayList<Locality> localities = new ArrayList<Locality>(jsonLocalities.length());

        for (int i = 0; i < jsonLocalities.length(); ++i) {
            JSONObject jsonLocality = jsonLocalities.getJSONObject(i);

            String localityUUID = jsonLocality.getString("UUID");
            String localityNameEl = jsonLocality.getString("nameEl");
            // nameEn is optional for localities. For example, {"nameEl":"X"} without nameEn stores
            // "X" in both name fields, which satisfies the NOT NULL name columns.
            String localityNameEn = jsonLocality.has("nameEn") ? jsonLocality.getString("nameEn") :
                    localityNameEl;
            double lat = jsonLocality.getDouble("lat");
            double lng = jsonLocality.getDouble("lng");
            String cityUUID = jsonLocality.getString("cityUUID");

            Locality locality = new Locality(localityUUID, localityNameEl, localityNameEn,
                    cityUUID, lat, lng);

            localities.add(locality);
        }

        return localities;
    }

    public static ArrayList<Pharmacy> pharmaciesFromJSON(JSONObject json)
            throws JSONException, ParserException {
        JSONArray jsonPharmacies = json.getJSONArray("pharmacies");
        ArrayList<Pharmacy> pharmacies = new ArrayList<Pharmacy>(jsonPharmacies.length());

        for (int i = 0; i < jsonPharmacies.length(); ++i) {
            JSONObject jsonPharmacy = jsonPharmacies.getJSONObject(i);

            // Every pharmacy key is read with a get method, so each one, including both phone
            // numbers and addressDetails, must be present in every element or the whole parse
            // fails.
            int id = jsonPharmacy.getInt("ID");
            String name = jsonPharmacy.getString("name");
            String address = jsonPharmacy.getString("address");
            String addressPostalCode = jsonPharmacy.getString("addressPostalCode");
            String addressDetails = jsonPharmacy.getString("addressDetails");
            double lat = jsonPharmacy.getDouble("lat");
            double lng = jsonPharmacy.getDouble("lng");
            String localityUUID = jsonPharmacy.getString("localityUUID");
            String businessPhoneNumber = jsonPharmacy.getString("phoneBusiness");
            String homePhoneNumber = jsonPharmacy.getString("phoneHome");

            Pharmacy pharmacy = new Pharmacy(id, name, address, addressPostalCode,
                    addressDetails, localityUUID, businessPhoneNumber, homePhoneNumber, lat, lng);

            pharmacies.add(pharmacy);
        }

        return pharmacies;
    }

    public static ArrayList<OnCall> onCallsFromJSON(JSONObject json)
            throws JSONException, ParserException {
        // The key is the hyphenated "on-calls", unlike the other array keys.
        JSONArray jsonOnCalls = json.getJSONArray("on-calls");
        ArrayList<OnCall> onCalls = new ArrayList<OnCall>(jsonOnCalls.length());

        for (int i = 0; i < jsonOnCalls.length(); ++i) {
            JSONObject jsonOnCall = jsonOnCalls.getJSONObject(i);

            String date = jsonOnCall.getString("date");
            // The pharmacies field is kept as one raw string and not split into IDs here.
            String pharmacies = jsonOnCall.getString("pharmacies");

            OnCall onCall = new OnCall(date, pharmacies);

            onCalls.add(onCall);
        }

        return onCalls;
    }
}
