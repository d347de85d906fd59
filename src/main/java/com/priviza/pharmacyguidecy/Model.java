/*
 * Reads and writes three long values in the private "model" preferences: the last stored sync's
 * timestamp, the time updates were last checked, and when the new-app prompt may next show. Each
 * getter returns 0 for a key never written. Every write goes through apply(), so the next read
 * sees it at once while the disk write happens in the background.
 */
package com.priviza.pharmacyguidecy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored state, kept in SharedPreferences.
 */
public class Model {

    private static final String PREFERENCES = "model";
    private static final String LAST_UPDATE_TIMESTAMP = "last_update_timestamp";
    private static final String LAST_CHECKED_FOR_UPDATES = "last_checked_for_updates";
    private static final String TIME_FOR_NEXT_QUESTION_TO_INSTALL_CFG = "time_for_next_question_to_install_cfg";

    /**
     * Each method fetches the preferences again by name rather than holding an instance.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The backend's lastUpdated of the last stored sync, 0 before the first.
     */
    public static long getLastUpdateTimestamp(Context context) {
        return preferences(context).getLong(LAST_UPDATE_TIMESTAMP, 0L);
    }

    public static void setLastUpdateTimestamp(Context context, long timestamp) {
        preferences(context).edit().putLong(LAST_UPDATE_TIMESTAMP, timestamp).apply();
    }

    public static long getLastCheckedForUpdates(Context context) {
        return preferences(context).getLong(LAST_CHECKED_FOR_UPDATES, 0L);
    }

    public static void touchLastCheckedForUpdates(Context context) {
        // Stores the device's wall-clock time in milliseconds at the moment of the call, not a
        // time taken from the backend.
        preferences(context).edit().putLong(LAST_CHECKED_FOR_UPDATES, System.currentTimeMillis()).apply();
    }

    /**
     * Removing the key makes getLastCheckedForUpdates return 0 again, as it did before the first
     * check.
     */
    public static void resetLastCheckedForUpdates(Context context) {
        preferences(context).edit().remove(LAST_CHECKED_FOR_UPDATES).apply();
    }

    /**
     * When the new-app prompt may show next, 0 until it has been asked.
     */
    public static long getTimeForNextQuestionToInstallCFG(Context context) {
        return preferences(context).getLong(TIME_FOR_NEXT_QUESTION_TO_INSTALL_CFG, 0L);
    }

    public static void setTimeForNextQuestionToInstallCFG(Context context, long time) {
        preferences(context).edit().putLong(TIME_FOR_NEXT_QUESTION_TO_INSTALL_CFG, time).apply();
    }
}
