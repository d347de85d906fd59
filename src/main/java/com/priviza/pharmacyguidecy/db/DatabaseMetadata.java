/*
 * Defines the database file name, the schema version and the table and column name constants that
 * DatabaseOpenHelper concatenates into its CREATE and DROP statements. Each regular table class
 * implements BaseColumns to inherit the _ID column and lists its columns in ALL_COLUMNS for use as
 * a query projection. The full-text lookup class stands apart: it has no _ID and no ALL_COLUMNS,
 * only its two text columns.
 */
package com.priviza.pharmacyguidecy.db;

import android.provider.BaseColumns;

/**
 * Metadata for the pharmacy guide database.
 */
public class DatabaseMetadata {
    public static final String DATABASE_NAME = "data.db";
    /**
     * When this is the version passed to DatabaseOpenHelper, raising it makes SQLiteOpenHelper
     * call onUpgrade on the next open, and that onUpgrade drops and recreates every table, so any
     * bump discards the stored data.
     */
    public static final int DATABASE_VERSION = 15012301;

    /**
     * Table that stores information about pharmacies.
     */
    public static final class PharmaciesTableMetadata implements BaseColumns {
        /**
         * The private constructor keeps this class a holder of constants only, and the sibling
         * table classes follow the same pattern.
         */
        private PharmaciesTableMetadata() {
        }

        public static final String TABLE_NAME = "pharmacies";

        public static final String NAME = "name";
        public static final String ADDRESS = "address";
        public static final String ADDRESS_POSTAL_CODE = "address_postal_code";
        public static final String ADDRESS_DETAILS = "address_details";
        public static final String LOCALITY_UUID = "locality_uuid";
        public static final String BUSINESS_PHONE = "business_phone";
        public static final String HOME_PHONE = "home_phone";
        public static final String LAT = "lat";
        public static final String LNG = "lng";

        /**
         * Column order here fixes the column indexes of a cursor that uses this projection, and
         * every name must also exist in DB_CREATE_PHARMACIES_TABLE, otherwise SQLite rejects the
         * query.
         */
        public static final String[] ALL_COLUMNS = {
                _ID,
                NAME,
                ADDRESS,
                ADDRESS_POSTAL_CODE,
                ADDRESS_DETAILS,
                LOCALITY_UUID,
                BUSINESS_PHONE,
                HOME_PHONE,
                LAT,
                LNG
        };
    }

    /**
     * Table that stores information about localities.
     */
    public static final class LocalitiesTableMetadata implements BaseColumns {
        private LocalitiesTableMetadata() {
        }

        public static final String TABLE_NAME = "localities";

        /**
         * A text identifier kept alongside the integer _ID; the schema declares no foreign keys,
         * so CITY_UUID and LOCALITY_UUID references are not checked by SQLite.
         */
        public static final String UUID = "uuid";
        public static final String CITY_UUID = "city_uuid";
        public static final String NAME_EL = "name_el";
        public static final String NAME_EN = "name_en";
        public static final String LAT = "lat";
        public static final String LNG = "lng";

        public static final String[] ALL_COLUMNS = {
                _ID,
                UUID,
                CITY_UUID,
                NAME_EL,
                NAME_EN,
                LAT,
                LNG,
        };
    }

    /**
     * Table that stores information about cities.
     */
    public static final class CitiesTableMetadata implements BaseColumns {
        private CitiesTableMetadata() {
        }

        public static final String TABLE_NAME = "cities";

        public static final String UUID = "uuid";
        public static final String NAME_EL = "name_el";
        public static final String NAME_EN = "name_en";
        public static final String LAT = "lat";
        public static final String LNG = "lng";

        public static final String[] ALL_COLUMNS = {
                _ID,
                UUID,
                NAME_EL,
                NAME_EN,
                LAT,
                LNG,
        };
    }

    /**
     * Table that stores information about on calls.
     */
    public static final class OnCallTableMetadata implements BaseColumns {
        private OnCallTableMetadata() {
        }

        public static final String TABLE_NAME = "on_call";

        public static final String DATE = "date";
        /**
         * Holds one TEXT value per row, copied as a single string from the feed's "pharmacies"
         * field rather than spread over rows.
         */
        public static final String PHARMACY_IDS = "pharmacy_ids";

        public static final String[] ALL_COLUMNS = {
                _ID,
                DATE,
                PHARMACY_IDS,
        };
    }

    /**
     * Virtual table that stores names / address details for quick searching.
     */
    public static final class VirtualPharmacyLookupTableMetadata {
        /**
         * Android's search suggestion framework expects the column names suggest_text_1 and
         * suggest_text_2, so these values are fixed by that API rather than by this schema.
         */
        public static final String TABLE_NAME = "pharmacy_lookup";

        public static final String PHARMACY_NAME = "suggest_text_1";
        public static final String PHARMACY_ADDRESS_SUMMARY = "suggest_text_2";
    }
}
