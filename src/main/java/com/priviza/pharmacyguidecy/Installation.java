/*
 * Creates a random UUID and a first-use time in the private "installation" preferences the first
 * time each is asked for, and returns the stored value on every later call. Both methods are
 * synchronized on the class, so two threads cannot both find the key missing and store different
 * values.
 */
package com.priviza.pharmacyguidecy;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id made once per installation, and the time of the first use, both kept.
 */
public class Installation {

    private static final String PREFERENCES = "installation";
    private static final String ID = "id";
    private static final String FIRST_USE_TIMESTAMP = "first_use_timestamp";

    public static synchronized String id(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (!preferences.contains(ID)) {
            preferences.edit().putString(ID, UUID.randomUUID().toString()).apply();
        }
        // apply() updates the in-memory preferences at once, so the value just written is read
        // back here even before it reaches disk.
        return preferences.getString(ID, null);
    }

    public static synchronized long firstUseTimestamp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (!preferences.contains(FIRST_USE_TIMESTAMP)) {
            preferences.edit().putLong(FIRST_USE_TIMESTAMP, System.currentTimeMillis()).apply();
        }
        return preferences.getLong(FIRST_USE_TIMESTAMP, 0L);
    }
}
