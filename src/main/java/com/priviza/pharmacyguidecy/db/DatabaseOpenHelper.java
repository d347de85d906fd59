/*
 * Creates the SQLite schema from DatabaseMetadata constants and rebuilds it when the version
 * changes. SQLiteOpenHelper calls onCreate when the database has no schema yet, and calls
 * onUpgrade when the stored version is lower than the one given to the constructor. onUpgrade does
 * not migrate anything: it drops all five tables, resets the update state kept through Model, and
 * then reruns onCreate on the same connection. The Context kept at construction exists only for
 * those Model calls.
 */
package com.priviza.pharmacyguidecy.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.priviza.pharmacyguidecy.Model;

/**
 * Helper class to maintain the SQLite database.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

    public static final String TAG = "DatabaseOpenHelper";

    /**
     * Because _ID is INTEGER PRIMARY KEY, it aliases SQLite's rowid, so an inserted ID is kept as
     * the row key and an omitted one is assigned. Only NAME is NOT NULL, and FLOAT columns get
     * REAL affinity.
     */
    public static final String DB_CREATE_PHARMACIES_TABLE =
            "CREATE TABLE " + DatabaseMetadata.PharmaciesTableMetadata.TABLE_NAME + " (" +
                    DatabaseMetadata.PharmaciesTableMetadata._ID + " INTEGER PRIMARY KEY, " +
                    DatabaseMetadata.PharmaciesTableMetadata.NAME + " TEXT NOT NULL, " +
                    DatabaseMetadata.PharmaciesTableMetadata.ADDRESS + " TEXT, " +
                    DatabaseMetadata.PharmaciesTableMetadata.ADDRESS_POSTAL_CODE + " TEXT, " +
                    DatabaseMetadata.PharmaciesTableMetadata.ADDRESS_DETAILS + " TEXT, " +
                    DatabaseMetadata.PharmaciesTableMetadata.LOCALITY_UUID + " TEXT, " +
                    DatabaseMetadata.PharmaciesTableMetadata.BUSINESS_PHONE + " TEXT, " +
                    DatabaseMetadata.PharmaciesTableMetadata.HOME_PHONE + " TEXT," +
                    DatabaseMetadata.PharmaciesTableMetadata.LAT + " FLOAT," +
                    DatabaseMetadata.PharmaciesTableMetadata.LNG + " FLOAT" +
                    ");";

    public static final String DB_CREATE_LOCALITIES_TABLE =
            "CREATE TABLE " + DatabaseMetadata.LocalitiesTableMetadata.TABLE_NAME + " (" +
                    DatabaseMetadata.LocalitiesTableMetadata._ID + " INTEGER PRIMARY KEY, " +
                    DatabaseMetadata.LocalitiesTableMetadata.UUID + " TEXT NOT NULL, " +
                    DatabaseMetadata.LocalitiesTableMetadata.CITY_UUID + " TEXT NOT NULL," +
                    DatabaseMetadata.LocalitiesTableMetadata.NAME_EL + " TEXT NOT NULL," +
                    DatabaseMetadata.LocalitiesTableMetadata.NAME_EN + " TEXT NOT NULL," +
                    DatabaseMetadata.LocalitiesTableMetadata.LAT + " FLOAT," +
                    DatabaseMetadata.LocalitiesTableMetadata.LNG + " FLOAT" +
                    ");";

    /**
     * Unlike localities, cities require both name columns. A row missing either name fails its
     * insert.
     */
    public static final String DB_CREATE_CITIES_TABLE =
            "CREATE TABLE " + DatabaseMetadata.CitiesTableMetadata.TABLE_NAME + " (" +
                    DatabaseMetadata.CitiesTableMetadata._ID + " INTEGER PRIMARY KEY, " +
                    DatabaseMetadata.CitiesTableMetadata.UUID + " TEXT NOT NULL, " +
                    DatabaseMetadata.CitiesTableMetadata.NAME_EL + " TEXT NOT NULL," +
                    DatabaseMetadata.CitiesTableMetadata.NAME_EN + " TEXT NOT NULL," +
                    DatabaseMetadata.CitiesTableMetadata.LAT + " FLOAT," +
                    DatabaseMetadata.CitiesTableMetadata.LNG + " FLOAT" +
                    ");";

    /**
     * The date is stored as TEXT exactly as received, so any ordering or comparison on it works on
     * strings, not on dates.
     */
    public static final String DB_CREATE_ON_CALL_TABLE =
            "CREATE TABLE " + DatabaseMetadata.OnCallTableMetadata.TABLE_NAME + " (" +
                    DatabaseMetadata.OnCallTableMetadata._ID + " INTEGER PRIMARY KEY, " +
                    DatabaseMetadata.OnCallTableMetadata.DATE + " TEXT NOT NULL, " +
                    DatabaseMetadata.OnCallTableMetadata.PHARMACY_IDS + " TEXT NOT NULL" +
                    ");";

    /**
     * This is an FTS3 virtual table, so its columns are untyped and are searched with MATCH. It
     * has no _ID column, only the implicit rowid.
     */
    private static final String DB_CREATE_VIRTUAL_PHARMACY_LOOKUP_TABLE =
            "CREATE VIRTUAL TABLE " + DatabaseMetadata.VirtualPharmacyLookupTableMetadata.TABLE_NAME +
                    " USING fts3 (" +
                    DatabaseMetadata.VirtualPharmacyLookupTableMetadata.PHARMACY_NAME + ", " +
                    DatabaseMetadata.VirtualPharmacyLookupTableMetadata.PHARMACY_ADDRESS_SUMMARY + ");";

    private final Context context;

    /**
     * A null CursorFactory makes queries return the default SQLiteCursor.
     */
    public DatabaseOpenHelper(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, null, databaseVersion);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The statements run in order inside a single try, so the first SQLException skips the
        // remaining CREATE statements. The error is only logged, and onCreate returns normally
        // with a partial schema.
        try {
            db.execSQL(DB_CREATE_PHARMACIES_TABLE);
            db.execSQL(DB_CREATE_LOCALITIES_TABLE);
            db.execSQL(DB_CREATE_CITIES_TABLE);
            db.execSQL(DB_CREATE_ON_CALL_TABLE);
            db.execSQL(DB_CREATE_VIRTUAL_PHARMACY_LOOKUP_TABLE);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");

        // IF EXISTS lets each drop succeed even when an earlier onCreate stopped partway. With no
        // foreign keys declared, the order of the drops does not matter to SQLite.
        db.execSQL("DROP TABLE IF EXISTS "
                + DatabaseMetadata.VirtualPharmacyLookupTableMetadata.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "
                + DatabaseMetadata.OnCallTableMetadata.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "
                + DatabaseMetadata.PharmaciesTableMetadata.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "
                + DatabaseMetadata.LocalitiesTableMetadata.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "
                + DatabaseMetadata.CitiesTableMetadata.TABLE_NAME);

        // This runs after the drops and before the recreate: the saved update timestamp is set to
        // 0L and the last-check record is reset, so Model's state is cleared together with the
        // emptied tables.
        Model.setLastUpdateTimestamp(context, 0L);
        Model.resetLastCheckedForUpdates(context);
        // This recreates the same empty schema on the open connection.
        onCreate(db);
    }
}
