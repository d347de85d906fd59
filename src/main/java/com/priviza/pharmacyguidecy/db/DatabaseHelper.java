/*
 * Stores and reads the app's cities, localities, pharmacies and on-call schedules in a local
 * SQLite database, plus a lookup table that serves search suggestions. One helper exists per
 * Context object, and each helper opens its writable database lazily and reuses it for reads and
 * writes alike. Each bulk write checks every incoming row with the matching single-row getter,
 * then runs either a prepared update or a prepared insert, all inside one transaction. The lookup
 * table is filled from pharmacies joined in memory to their locality and city names. getPharmacyId
 * reverses this by rebuilding the same "address, locality[, city]" text for each pharmacy with the
 * matching name, so the lookup table should be rebuilt after cities, localities and pharmacies
 * have been written.
 */
package com.priviza.pharmacyguidecy.db;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.priviza.pharmacyguidecy.data.City;
import com.priviza.pharmacyguidecy.data.Locality;
import com.priviza.pharmacyguidecy.data.OnCall;
import com.priviza.pharmacyguidecy.data.Pharmacy;
import com.priviza.pharmacyguidecy.data.PharmacyOverview;
import com.priviza.pharmacyguidecy.util.FormattingTools;
import com.priviza.pharmacyguidecy.util.TimeTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class DatabaseHelper {

    /**
     * Log tag, used by cleanupOldOnCalls.
     */
    public static final String TAG = "DatabaseHelper";

    /**
     * The insert binds uuid first, but the update binds it last as the WHERE argument, so bind
     * indexes differ between the two: uuid is 1 in the insert and 5 in the update.
     */
    public static final String SQL_INSERT_CITY = "insert into cities (uuid, name_el, name_en, lat, lng)  values (?, ?, ?, ?, ?)",
                                SQL_UPDATE_CITY = "update cities set name_el=?, name_en=?, lat=?, lng=?  where uuid=?";

    /**
     * As with cities, uuid moves from index 1 in the insert to index 6 (WHERE) in the update;
     * city_uuid is stored as given and is not checked against the cities table here.
     */
    public static final String SQL_INSERT_LOCALITY = "insert into localities (uuid, name_el, name_en, city_uuid, lat, lng)  values (?, ?, ?, ?, ?, ?)",
                                  SQL_UPDATE_LOCALITY = "update localities set name_el=?, name_en=?, city_uuid=?, lat=?, lng=?  where uuid=?";

    /**
     * _id is bound explicitly from Pharmacy.getId(), so pharmacy ids come from the caller's data
     * rather than being generated by SQLite; the update binds _id last, at index 10.
     */
    public static final String SQL_INSERT_PHARMACY = "insert into pharmacies (_id, " +
                                                                                 "name, " +
                                                                                 "address, " +
                                                                                 "address_postal_code, " +
                                                                                 "address_details, " +
                                                                                 "locality_uuid, " +
                                                                                 "business_phone, " +
                                                                                 "home_phone, " +
                                                                                 "lat, " +
                                                                                 "lng)  " +
                                                                                 "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                  SQL_UPDATE_PHARMACY = "update pharmacies set name=?, "+
                                                                        "address=?, "+
                                                                        "address_postal_code=?, "+
                                                                        "address_details=?, "+
                                                                        "locality_uuid=?, "+
                                                                        "business_phone=?, "+
                                                                        "home_phone=?, "+
                                                                        "lat=?, "+
                                                                        "lng=?  where _id=?";

    /**
     * On-call rows are keyed by the date string, and all pharmacy ids for that date are held
     * together in a single pharmacy_ids string; the update replaces only that string.
     */
    public static final String SQL_INSERT_ON_CALL =  "insert into on_call (date, pharmacy_ids)  " +
                                                                 "values (?, ?)",
                                  SQL_UPDATE_ON_CALL = "update on_call set pharmacy_ids=?  where date=?";

    /**
     * Only the two suggestion texts are written; each row's implicit rowid is what buildColumnMap
     * later exposes as _id and as the suggestion intent and shortcut ids.
     */
    public static final String SQL_INSERT_IN_LOOKUP_TABLE =  "insert into pharmacy_lookup (suggest_text_1, suggest_text_2)  " +
                                                                 "values (?, ?)";

    /**
     * Created once in the constructor; the actual database is opened only on the first
     * getDatabase() call.
     */
    private DatabaseOpenHelper databaseOpenHelper;
    /**
     * Cached handle shared by every method of this instance; getDatabase replaces it when it is
     * null or read-only.
     */
    private SQLiteDatabase sqLiteDatabase;

    /**
     * Static cache of helpers keyed by Context identity and equality, so every caller passing the
     * same Context shares one open database handle.
     */
    private static Map<Context, DatabaseHelper> databaseHelpers = new HashMap<Context, DatabaseHelper>();

    /**
     * Returns the cached helper for this Context, creating it on first use; two different Context
     * objects, such as an activity and the application context, each get their own helper and
     * their own open helper.
     */
    public static DatabaseHelper getDatabaseHelper(Context context){
        if(!databaseHelpers.containsKey(context)){
            databaseHelpers.put(context, new DatabaseHelper(context));
        }

        return databaseHelpers.get(context);

    }

    /**
     * Private so that instances are only created through getDatabaseHelper; the file name and
     * schema version come from DatabaseMetadata.
     */
    private DatabaseHelper(Context context){
        databaseOpenHelper = new DatabaseOpenHelper(context, DatabaseMetadata.DATABASE_NAME, DatabaseMetadata.DATABASE_VERSION);
    }

    /**
     * getWritableDatabase is used even for reads, so the same writable handle serves every query;
     * a cached read-only handle is swapped for a writable one on the next call.
     */
    private SQLiteDatabase getDatabase(){
        if(sqLiteDatabase == null || sqLiteDatabase.isReadOnly()){
            sqLiteDatabase = databaseOpenHelper.getWritableDatabase();
        }

        return sqLiteDatabase;
    }

    /**
     * Upserts cities by uuid. Each statement is compiled once and re-bound for every city. Because
     * containsCity queries the same database inside the open transaction, a city inserted earlier
     * in the same list is found on a later pass; a uuid that appears twice is therefore inserted
     * once and then updated.
     */
    public void insertOrUpdateCities(ArrayList<City> citiesList){
        SQLiteDatabase database = getDatabase();
        SQLiteStatement insertCityStatement = database.compileStatement(SQL_INSERT_CITY);
        SQLiteStatement updateCityStatement = database.compileStatement(SQL_UPDATE_CITY);
        // Either the whole list is committed or none of it: bindString throws on a null value, and
        // any exception skips setTransactionSuccessful, so endTransaction rolls back every row
        // written so far.
        database.beginTransaction();
        try{
            for(City city : citiesList){

                if(containsCity(city)){

                    updateCityStatement.bindString(1, city.getNameEl());
                    updateCityStatement.bindString(2, city.getNameEn());
                    updateCityStatement.bindDouble(3, city.getLat());
                    updateCityStatement.bindDouble(4, city.getLng());

                    updateCityStatement.bindString(5, city.getUUID());

                    updateCityStatement.execute();

                }else{
                    insertCityStatement.bindString(1, city.getUUID());
                    insertCityStatement.bindString(2, city.getNameEl());
                    insertCityStatement.bindString(3, city.getNameEn());
                    insertCityStatement.bindDouble(4, city.getLat());
                    insertCityStatement.bindDouble(5, city.getLng());

                    insertCityStatement.executeInsert();
                }
            }

            // Reached only when every city was written without an exception; this marks the
            // transaction for commit.
            database.setTransactionSuccessful();
        }finally {
            // endTransaction commits only if the transaction was marked successful and rolls back
            // otherwise; both statements are closed on either path.
            database.endTransaction();
            insertCityStatement.close();
            updateCityStatement.close();
        }
    }

    /**
     * Existence test by loading the full row through getCityByUUID; null means that uuid is
     * absent.
     */
    private boolean containsCity(City city) {
        return getCityByUUID(city.getUUID()) != null;
    }

    /**
     * Same upsert pattern as insertOrUpdateCities, keyed by locality uuid, with the same
     * all-or-nothing transaction and re-bound statements.
     */
    public void insertOrUpdateLocalities(ArrayList<Locality> localitiesList){
        SQLiteDatabase database = getDatabase();
        SQLiteStatement insertLocalityStatement = database.compileStatement(SQL_INSERT_LOCALITY);
        SQLiteStatement updateLocalityStatement = database.compileStatement(SQL_UPDATE_LOCALITY);
        database.beginTransaction();
        try{
            for(Locality locality : localitiesList){

                if(containsLocality(locality)){

                    updateLocalityStatement.bindString(1, locality.getNameEl());
                    updateLocalityStatement.bindString(2, locality.getNameEn());
                    updateLocalityStatement.bindString(3, locality.getCityUUID());
                    updateLocalityStatement.bindDouble(4, locality.getLat());
                    updateLocalityStatement.bindDouble(5, locality.getLng());

                    updateLocalityStatement.bindString(6, locality.getUUID());

                    updateLocalityStatement.execute();

                }else{
                    insertLocalityStatement.bindString(1, locality.getUUID());
                    insertLocalityStatement.bindString(2, locality.getNameEl());
                    insertLocalityStatement.bindString(3, locality.getNameEn());
                    insertLocalityStatement.bindString(4, locality.getCityUUID());
                    insertLocalityStatement.bindDouble(5, locality.getLat());
                    insertLocalityStatement.bindDouble(6, locality.getLng());

                    insertLocalityStatement.executeInsert();
                }
            }

            database.setTransactionSuccessful();
        }finally {
            database.endTransaction();
            insertLocalityStatement.close();
            updateLocalityStatement.close();
        }
    }

    private boolean containsLocality(Locality locality) {
        return getLocalityByUUID(locality.getUUID()) != null;
    }

    /**
     * Upserts pharmacies keyed by their integer id, which containsPharmacy looks up through
     * getPharmacy(int); the field order of the insert and the update must match the two SQL
     * strings exactly.
     */
    public void insertOrUpdatePharmacies(ArrayList<Pharmacy> pharmacies){
        SQLiteDatabase database = getDatabase();
        SQLiteStatement insertPharmacyStatement = database.compileStatement(SQL_INSERT_PHARMACY);
        SQLiteStatement updatePharmacyStatement = database.compileStatement(SQL_UPDATE_PHARMACY);
        database.beginTransaction();
        try{
            for(Pharmacy pharmacy : pharmacies){

                if(containsPharmacy(pharmacy)){

                    updatePharmacyStatement.bindString(1, pharmacy.getName());
                    updatePharmacyStatement.bindString(2, pharmacy.getAddress());
                    updatePharmacyStatement.bindString(3, pharmacy.getAddressPostalCode());
                    updatePharmacyStatement.bindString(4, pharmacy.getAddressDetails());
                    updatePharmacyStatement.bindString(5, pharmacy.getLocalityUUID());
                    updatePharmacyStatement.bindString(6, pharmacy.getBusinessPhone());
                    updatePharmacyStatement.bindString(7, pharmacy.getHomePhone());
                    updatePharmacyStatement.bindDouble(8, pharmacy.getLat());
                    updatePharmacyStatement.bindDouble(9, pharmacy.getLng());

                    // The id goes into the WHERE clause, so it is bound last, after the nine SET
                    // values.
                    updatePharmacyStatement.bindLong(10, pharmacy.getId());

                    updatePharmacyStatement.execute();

                }else{
                    insertPharmacyStatement.bindLong(1, pharmacy.getId());
                    insertPharmacyStatement.bindString(2, pharmacy.getName());
                    insertPharmacyStatement.bindString(3, pharmacy.getAddress());
                    insertPharmacyStatement.bindString(4, pharmacy.getAddressPostalCode());
                    insertPharmacyStatement.bindString(5, pharmacy.getAddressDetails());
                    insertPharmacyStatement.bindString(6, pharmacy.getLocalityUUID());
                    insertPharmacyStatement.bindString(7, pharmacy.getBusinessPhone());
                    insertPharmacyStatement.bindString(8, pharmacy.getHomePhone());
                    insertPharmacyStatement.bindDouble(9, pharmacy.getLat());
                    insertPharmacyStatement.bindDouble(10, pharmacy.getLng());

                    insertPharmacyStatement.executeInsert();
                }
            }

            database.setTransactionSuccessful();
        }finally {
            database.endTransaction();
            insertPharmacyStatement.close();
            updatePharmacyStatement.close();
        }
    }

    private boolean containsPharmacy(Pharmacy pharmacy) {
        return getPharmacy(pharmacy.getId()) != null;
    }

    /**
     * Upserts on-call entries keyed by date: a date that is already stored has its pharmacy_ids
     * string replaced, and a new date is inserted.
     */
    public void insertOrUpdateOnCalls(ArrayList<OnCall> onCalls) {
        SQLiteDatabase database = getDatabase();
        SQLiteStatement insertOnCallStatement = database.compileStatement(SQL_INSERT_ON_CALL);
        SQLiteStatement updateOnCallStatement = database.compileStatement(SQL_UPDATE_ON_CALL);
        database.beginTransaction();
        try{
            for(OnCall onCall : onCalls){

                if(containsOnCall(onCall)){

                    updateOnCallStatement.bindString(1, onCall.getPharmacyIds());
                    updateOnCallStatement.bindString(2, onCall.getDate());

                    updateOnCallStatement.execute();

                }else{
                    insertOnCallStatement.bindString(1, onCall.getDate());
                    insertOnCallStatement.bindString(2, onCall.getPharmacyIds());

                    insertOnCallStatement.executeInsert();
                }
            }

            database.setTransactionSuccessful();
        }finally {
            database.endTransaction();
            insertOnCallStatement.close();
            updateOnCallStatement.close();
        }
    }

    private boolean containsOnCall(OnCall onCall) {
        return getOnCallByDate(onCall.getDate()) != null;
    }

    /**
     * Builds a uuid-to-City map from a full scan of the cities table. getPharmacyId calls this
     * once for every candidate row it examines. On an empty table getCount() is 0, so the loop
     * never reads the unpositioned cursor. The City constructor receives name_en before name_el
     * here, which is the reverse of the Locality constructor's order.
     */
    private static Map<String, City> getCityUUIDToCitiesMap(SQLiteDatabase database){
        Map<String, City> cities = new HashMap<String, City>();
        Cursor cursor = database.query("cities", DatabaseMetadata.CitiesTableMetadata.ALL_COLUMNS,
                null,
                null, null, null, null);
        int columnCityUUID = cursor.getColumnIndex("uuid");
        int columnNameEL = cursor.getColumnIndex("name_el");
        int columnNameEN = cursor.getColumnIndex("name_en");
        int columnLat = cursor.getColumnIndex("lat");
        int columnLng = cursor.getColumnIndex("lng");
        cursor.moveToFirst();
        int len = cursor.getCount();
        for (int i = 0; i < len; i++) {
            String uuid = cursor.getString(columnCityUUID);
            String nameEl = cursor.getString(columnNameEL);
            String nameEn = cursor.getString(columnNameEN);
            double lat = cursor.getDouble(columnLat);
            double lng = cursor.getDouble(columnLng);

            // A later row with the same uuid would overwrite an earlier one in the map.
            cities.put(uuid, new City(uuid, nameEn, nameEl, lat, lng));
            cursor.moveToNext();
        }

        cursor.close();

        return cities;
    }

    public City getCityByUUID(String uuid){
        return getCityByUUID(uuid, getDatabase());
    }

    /**
     * String.valueOf turns a null uuid into the text "null" instead of a null bind argument, so a
     * null input simply finds no row. When several rows match, the loop keeps the last one; the
     * method returns null when none match.
     */
    private static City getCityByUUID(String uuid, SQLiteDatabase database){

        Cursor cursor = database.query("cities", DatabaseMetadata.CitiesTableMetadata.ALL_COLUMNS,
                "uuid=?",
                new String[]{String.valueOf(uuid)}, null, null, null);

        City city = null;
        int columnNameEL = cursor.getColumnIndex("name_el");
        int columnNameEN = cursor.getColumnIndex("name_en");
        int columnLat = cursor.getColumnIndex("lat");
        int columnLng = cursor.getColumnIndex("lng");
        cursor.moveToFirst();
        int len = cursor.getCount();
        for (int i = 0; i < len; i++) {
            String nameEl = cursor.getString(columnNameEL);
            String nameEn = cursor.getString(columnNameEN);
            double lat = cursor.getDouble(columnLat);
            double lng = cursor.getDouble(columnLng);

            city = new City(uuid, nameEn, nameEl, lat, lng);
            cursor.moveToNext();
        }

        cursor.close();

        return city;
    }

    public Locality getLocalityByUUID(String uuid){
        return getLocalityByUUID(uuid, getDatabase());
    }

    /**
     * Reads only the first matching row and returns null when there is none; the moveToNext after
     * it has no effect on the result.
     */
    private static Locality getLocalityByUUID(String uuid, SQLiteDatabase database) {
        Cursor cursor = database.query("localities", DatabaseMetadata.LocalitiesTableMetadata.ALL_COLUMNS,
                "uuid=?",
                new String[]{uuid}, null, null, null);

        Locality locality = null;

        int columnNameEL = cursor.getColumnIndex("name_el");
        int columnNameEN = cursor.getColumnIndex("name_en");
        int columnCityUUID = cursor.getColumnIndex("city_uuid");
        int columnLat = cursor.getColumnIndex("lat");
        int columnLng = cursor.getColumnIndex("lng");
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            String nameEl = cursor.getString(columnNameEL);
            String nameEn = cursor.getString(columnNameEN);
            String cityUUID = cursor.getString(columnCityUUID);
            double lat = cursor.getDouble(columnLat);
            double lng = cursor.getDouble(columnLng);

            locality = new Locality(uuid, nameEl, nameEn, cityUUID, lat, lng);
            cursor.moveToNext();
        }

        cursor.close();

        return locality;
    }

    /**
     * The delete runs and commits on its own, before initializeLookupTable opens its transaction,
     * so if the rebuild throws, the lookup table is left empty rather than restored.
     */
    public void updateLookupTable(){

        // delete lookup table
        getDatabase().delete("pharmacy_lookup",null,null);

        // initialize lookup table
        initializeLookupTable();

    }

    /**
     * Rebuilds one lookup row per pharmacy. Pharmacies come back ordered by name, so rowids are
     * assigned in name order. Each pharmacy's locality, and that locality's city, must be present
     * in the maps; a missing one yields null, the next call on it throws, and every insert of this
     * run is rolled back.
     */
    void initializeLookupTable() {
        Vector<Pharmacy> pharmacies = getAllPharmacies();
        Map<String, City> citiesMap = getAllCitiesMap();
        Map<String, Locality> localitiesMap = getAllLocalitiesMap();

        SQLiteDatabase database = getDatabase();
        SQLiteStatement insertInLookupTableStatement = database.compileStatement(SQL_INSERT_IN_LOOKUP_TABLE);
        database.beginTransaction();
        try {
            for (Pharmacy pharmacy : pharmacies) {
                String pharmacyName = pharmacy.getName();
                Locality locality = localitiesMap.get(pharmacy.getLocalityUUID());
                // The lookup text uses the name_el values of the locality and the city.
                String localityName = locality.getNameEl();
                City city = citiesMap.get(locality.getCityUUID());
                String cityName = city.getNameEl();

                // suggest text 1: pharmacy name
                // suggest text 2: full address
                String address = pharmacy.getAddress();
                // Example: address "Main St 5", locality "Strovolos", city "Nicosia" gives "Main
                // St 5, Strovolos, Nicosia". If the locality and city names are equal ignoring
                // case, e.g. both "Larnaca", it gives "Main St 5, Larnaca". getPharmacyId rebuilds
                // this exact text, so both places must change together.
                String fullAddress = address + ", " + localityName + (localityName.equalsIgnoreCase(cityName) ? "" : ", " + cityName);
                insertInLookupTableStatement.bindString(1, pharmacyName);
                insertInLookupTableStatement.bindString(2, fullAddress);

                insertInLookupTableStatement.executeInsert();
            }

            database.setTransactionSuccessful();
        }finally {
            database.endTransaction();
            insertInLookupTableStatement.close();
        }
    }

    /**
     * Counts every pharmacy row, with or without coordinates.
     */
    public int getNumberOfPharmacies(){
        return countRows("pharmacies", getDatabase());
    }

    public int getNumberOfPharmaciesWithCoordinates() {
        // Only lat is tested: a row with lat 0 counts as having no coordinates whatever its lng
        // is, and a NULL lat is not counted either, because NULL <> 0 is not true in SQL.
        String countRowsWithCoordinates = "SELECT COUNT(*) AS numOfRowsWithCoordinates FROM pharmacies WHERE lat <> 0";
        SQLiteDatabase database = getDatabase();
        Cursor cursorRowsWithCoordinates = database.rawQuery(countRowsWithCoordinates, null);
        cursorRowsWithCoordinates.moveToFirst();
        int countRowsWith = cursorRowsWithCoordinates.getInt(cursorRowsWithCoordinates.getColumnIndex("numOfRowsWithCoordinates"));
        cursorRowsWithCoordinates.close();
        return countRowsWith;
    }

    /**
     * The table name is concatenated straight into the SQL, so callers must pass a fixed table
     * name. COUNT(*) always returns exactly one row, so moveToFirst always succeeds.
     */
    static int countRows(String tableName, SQLiteDatabase database) {
        String countRows = "SELECT COUNT(*) AS numOfRows FROM " + tableName;
        Cursor cursorRows = database.rawQuery(countRows, null);
        cursorRows.moveToFirst();
        int countRow = cursorRows.getInt(cursorRows.getColumnIndex("numOfRows"));
        cursorRows.close();
        return countRow;
    }

    /**
     * Returns the pharmacy with this id, or null when none exists. The int is concatenated
     * straight into the selection, so no bind argument is needed. Coordinates are read with
     * getFloat, which keeps less precision than the getDouble used for cities and localities.
     */
    public Pharmacy getPharmacy(int id){

        SQLiteDatabase database = getDatabase();

        Cursor cursor = database.query("pharmacies", DatabaseMetadata.PharmaciesTableMetadata.ALL_COLUMNS,
                "_id=" + id,
                null, null, null, null);

        Pharmacy pharmacy = null;

        int columnName = cursor.getColumnIndex("name");
        int columnAddress = cursor.getColumnIndex("address");
        int columnAddressPostalCode = cursor.getColumnIndex("address_postal_code");
        int columnAddressDetails = cursor.getColumnIndex("address_details");
        int columnLocalityUUID = cursor.getColumnIndex("locality_uuid");
        int columnBusinessPhone = cursor.getColumnIndex("business_phone");
        int columnHomePhone = cursor.getColumnIndex("home_phone");
        int columnLat = cursor.getColumnIndex("lat");
        int columnLng = cursor.getColumnIndex("lng");
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            String name = cursor.getString(columnName);
            String address = cursor.getString(columnAddress);
            String addressPostalCode = cursor.getString(columnAddressPostalCode);
            String addressDetails = cursor.getString(columnAddressDetails);
            String localityUUID = cursor.getString(columnLocalityUUID);
            String businessPhone = cursor.getString(columnBusinessPhone);
            String homePhone = cursor.getString(columnHomePhone);
            float lat = cursor.getFloat(columnLat);
            float lng = cursor.getFloat(columnLng);

            pharmacy = new Pharmacy(id, name, address, addressPostalCode, addressDetails, localityUUID, businessPhone, homePhone, lat, lng);
        }

        cursor.close();

        return pharmacy;
    }

    /**
     * selection and orderBy are raw SQL fragments passed to the query unchanged; a null selection
     * returns every pharmacy, and a null orderBy leaves the row order unspecified. The vector
     * comes back empty when nothing matches.
     */
    public Vector<Pharmacy> getPharmacies(String selection, String orderBy){

        Vector<Pharmacy> pharmacies = new Vector<Pharmacy>();

        Cursor cursor = getDatabase().query("pharmacies", DatabaseMetadata.PharmaciesTableMetadata.ALL_COLUMNS,
                selection,
                null, null, null, orderBy);

        int columnID = cursor.getColumnIndex("_id");
        int columnName = cursor.getColumnIndex("name");
        int columnAddress = cursor.getColumnIndex("address");
        int columnAddressPostalCode = cursor.getColumnIndex("address_postal_code");
        int columnAddressDetails = cursor.getColumnIndex("address_details");
        int columnLocalityUUID = cursor.getColumnIndex("locality_uuid");
        int columnBusinessPhone = cursor.getColumnIndex("business_phone");
        int columnHomePhone = cursor.getColumnIndex("home_phone");
        int columnLat = cursor.getColumnIndex("lat");
        int columnLng = cursor.getColumnIndex("lng");
        cursor.moveToFirst();
        int len = cursor.getCount();
        for (int i = 0; i < len; i++) {
            int id = cursor.getInt(columnID);
            String name = cursor.getString(columnName);
            String address = cursor.getString(columnAddress);
            String addressPostalCode = cursor.getString(columnAddressPostalCode);
            String addressDetails = cursor.getString(columnAddressDetails);
            String localityUUID = cursor.getString(columnLocalityUUID);
            String businessPhone = cursor.getString(columnBusinessPhone);
            String homePhone = cursor.getString(columnHomePhone);
            float lat = cursor.getFloat(columnLat);
            float lng = cursor.getFloat(columnLng);

            pharmacies.add(new Pharmacy(id, name, address, addressPostalCode, addressDetails, localityUUID, businessPhone, homePhone, lat, lng));
            cursor.moveToNext();
        }

        cursor.close();

        return pharmacies;

    }

    /**
     * Turns the id set into an SQL IN list. The empty-set case returns an empty vector without
     * running any query.
     */
    public Vector<Pharmacy> getPharmacies(Set<Integer> pharmacyIdsSet){
        if(pharmacyIdsSet.isEmpty()){
            return new Vector<Pharmacy>();
        }
        StringBuilder stringBuilder = new StringBuilder();
        int i=0;
        for(Integer id : pharmacyIdsSet){
            stringBuilder.append(id.intValue());
            // The separator is skipped only after the last element. For example, {3, 7, 12}
            // becomes "3, 7, 12" in the set's iteration order, with no trailing comma.
            stringBuilder.append(i == pharmacyIdsSet.size()-1 ? "" : ", ");
            i++;
        }
        String selection = "pharmacies._id IN (" + stringBuilder + ")";
        // Results are grouped by locality uuid, not by locality name, and sorted by name within
        // each group.
        String orderBy = "locality_uuid, name";

        return getPharmacies(selection, orderBy);
    }

    /**
     * Despite the method's name, the only sort keys are locality_uuid and then name; cities are
     * not part of the ordering.
     */
    public Vector<Pharmacy> getAllPharmaciesOrderedByCityLocalityName() {

        String orderBy = "locality_uuid, name";

        return getPharmacies(null, orderBy);
    }

    /**
     * Every pharmacy, sorted alphabetically by name; initializeLookupTable relies on this list.
     */
    public Vector<Pharmacy> getAllPharmacies() {

        String orderBy = "name";

        return getPharmacies(null, orderBy);
    }

    /**
     * Ids in the on-call entry that have no pharmacy row are simply missing from the result.
     */
    public Vector<Pharmacy> getSelectedPharmacies(OnCall onCall){
        return getPharmacies(onCall.getPharmacyIdsAsSet());
    }

    /**
     * Looks up the entry whose date string equals the argument; a null date is bound as the text
     * "null". If several rows match, the last one wins. Returns null when there is no match.
     */
    public OnCall getOnCallByDate(String date){
        SQLiteDatabase database = getDatabase();
        Cursor cursor = database.query("on_call", DatabaseMetadata.OnCallTableMetadata.ALL_COLUMNS,
                "date=?",
                new String[]{String.valueOf(date)}, null, null, null);

        OnCall onCall = null;

        int columnPharmacyIds = cursor.getColumnIndex("pharmacy_ids");
        cursor.moveToFirst();
        int len = cursor.getCount();
        for (int i = 0; i < len; i++) {
            String pharmacyIds = cursor.getString(columnPharmacyIds);
            onCall = new OnCall(date, pharmacyIds);
            cursor.moveToNext();
        }

        cursor.close();

        return onCall;
    }

    /**
     * Deletes rows whose date string sorts before the formatted day-before-yesterday date. Rows
     * for that date itself, yesterday and later are kept.
     */
    public void cleanupOldOnCalls() {
        Date dayBeforeYesterday = TimeTools.getDayBeforeYesterday();
        String dayBeforeYesterdayAsFormattedString = FormattingTools.formatDate(dayBeforeYesterday);
        // date<? compares strings, so this matches chronological order only if
        // FormattingTools.formatDate produces strings that sort by date, such as year-month-day.
        int numberOfDeletedRows = getDatabase().delete("on_call", "date<?", new String[]{dayBeforeYesterdayAsFormattedString});
        Log.d(TAG, "Deleted " + numberOfDeletedRows + " rows from OnCalls, corresponding to dates before yesterday: " + dayBeforeYesterday);
    }

/*
 * Lookup table Section
 */

    private static final HashMap<String, String> mColumnMap = buildColumnMap();

    /**
     * Returns a map that translates the requested suggestion column names
     * into columns of the pharmacy lookup table.
     */
    private static HashMap<String, String> buildColumnMap() {
        // Projection map for SQLiteQueryBuilder: only these keys can be requested, and a column
        // outside the map makes the builder throw. The static field holding it is built once, when
        // the class loads.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("suggest_text_1", "suggest_text_1");
        map.put("suggest_text_2", "suggest_text_2");
        // The lookup table has no _id column, so its rowid is aliased as _id, which Android cursor
        // adapters require. The suggestion intent data id and shortcut id carry the same rowid,
        // and getPharmacyId(String) receives it back.
        map.put("_id", "rowid AS _id");
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS "+
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "rowid AS " +
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        return map;
    }

    /**
     * Maps a lookup rowid back to a pharmacy id in two steps. It first reads that row's name and
     * full-address texts, then matches them against the pharmacies table through the two-argument
     * overload. Returns 0 when the rowid is not in the lookup table.
     */
    public int getPharmacyId(String selectedPharmacyDocId){

        Cursor cursor = query("rowid = ?", new String[]{selectedPharmacyDocId}, new String[]{"suggest_text_1", "suggest_text_2"});
        // query() already returns null for a missing or empty result, so null is the normal "not
        // found" signal here.
        if (cursor == null) {
            return 0;
        }else if (cursor.getCount() == 0) {
            cursor.close();
            return 0;
        }

        // query() already positions the cursor on the first row; moving there again has no effect.
        cursor.moveToFirst();

        int columnSuggestText1 = cursor.getColumnIndex("suggest_text_1");
        int columnSuggestText2 = cursor.getColumnIndex("suggest_text_2");
        String suggestText1 = cursor.getString(columnSuggestText1);
        String suggestText2 = cursor.getString(columnSuggestText2);
        cursor.close();

        return getPharmacyId(suggestText1, suggestText2);

    }

    /**
     * Find the pharmacy id by pharmacy name, pharmacy street and locality.
     * Maybe there is a more efficient way to do it, with better searching by using SQLite
     */
    public int getPharmacyId(String pharmacyName, String pharmacyFullAddress){

        // Every pharmacy with exactly this name is a candidate. For each, the full address is
        // rebuilt by the same rule as initializeLookupTable and compared exactly,
        // case-sensitively. The first candidate that matches wins, so two pharmacies with the same
        // name and full address both resolve to whichever row comes first. Returns 0 when none
        // match.
        SQLiteDatabase database = getDatabase();

        Cursor cursor = database.query( "pharmacies",
                                        DatabaseMetadata.PharmaciesTableMetadata.ALL_COLUMNS,
                                        "name=?",
                                        new String[]{String.valueOf(pharmacyName)}, null, null, null);

        int columnId = cursor.getColumnIndex("_id");
        int columnAddress = cursor.getColumnIndex("address");
        int columnLocality = cursor.getColumnIndex("locality_uuid");
        cursor.moveToFirst();
        int len = cursor.getCount();
        for (int i = 0; i < len; i++) {
            int id = cursor.getInt(columnId);
            String pharmacyAddress = cursor.getString(columnAddress);
            String localityUUID = cursor.getString(columnLocality);
            // Each candidate costs one locality query plus a full scan of the cities table. A
            // missing locality or city makes the next call on it throw a NullPointerException.
            Locality locality = getLocalityByUUID(localityUUID, database);
            String cityUUID = locality.getCityUUID();
            City city = getCityUUIDToCitiesMap(database).get(cityUUID);

            // This must produce the same text as the fullAddress in initializeLookupTable; if the
            // two diverge, no candidate ever matches and the method returns 0.
            String fullAddress = pharmacyAddress + ", " + locality.getNameEl() + (locality.getNameEl().equalsIgnoreCase(city.getNameEl()) ? "" : ", " + city.getNameEl());

            if(fullAddress.equals(pharmacyFullAddress)){
                cursor.close();
                return id;
            }

            cursor.moveToNext();
        }

        cursor.close();

        return 0;

    }

    /**
     * Public wrapper that builds the city map on this helper's own database handle.
     */
    public Map<String, City> getAllCitiesMap() {
        return getAllCitiesMap(getDatabase());
    }

    public Vector<City> getAllCities() {
        return getAllCities(getDatabase());
    }

    /**
     * Keys each city by uuid; if two cities shared a uuid, the one later in the list would replace
     * the earlier one.
     */
    private static Map<String, City> getAllCitiesMap(SQLiteDatabase database) {

        Map<String, City> cities = new HashMap<String, City>();

        Vector<City> citiesList = getAllCities(database);
        for(City city : citiesList){
            cities.put(city.getUUID(), city);
        }

        return cities;

    }

    /**
     * Full scan of the cities table in unspecified order. Reading getCount() before moveToFirst
     * gives the same count, and an empty table yields an empty vector without the cursor ever
     * being read.
     */
    private static Vector<City> getAllCities(SQLiteDatabase database){

        Vector<City> citiesList = new Vector<City>();

        Cursor cursor = database.query("cities", DatabaseMetadata.CitiesTableMetadata.ALL_COLUMNS,
                null,
                null, null, null, null);
        int columnCityUUID = cursor.getColumnIndex("uuid");
        int columnNameEn = cursor.getColumnIndex("name_en");
        int columnNameEl = cursor.getColumnIndex("name_el");
        int columnLat = cursor.getColumnIndex("lat");
        int columnLng = cursor.getColumnIndex("lng");
        int len = cursor.getCount();
        cursor.moveToFirst();
        for (int i = 0; i < len; i++) {
            String uuid = cursor.getString(columnCityUUID);
            String nameEn = cursor.getString(columnNameEn);
            String nameEl = cursor.getString(columnNameEl);
            double lat = cursor.getDouble(columnLat);
            double lng = cursor.getDouble(columnLng);

            citiesList.add(new City(uuid, nameEn, nameEl, lat, lng));
            cursor.moveToNext();
        }
        cursor.close();

        return citiesList;
    }

    /**
     * Full scan of localities keyed by uuid; initializeLookupTable uses this map to resolve each
     * pharmacy's locality.
     */
    public Map<String, Locality> getAllLocalitiesMap() {

        Map<String, Locality> localities = new HashMap<String, Locality>();

        Cursor cursor = getDatabase().query("localities", DatabaseMetadata.LocalitiesTableMetadata.ALL_COLUMNS,
                null,
                null, null, null, null);
        int columnLocalityUUID = cursor.getColumnIndex("uuid");
        int columnNameEl = cursor.getColumnIndex("name_el");
        int columnNameEn = cursor.getColumnIndex("name_en");
        int columnCityUUID = cursor.getColumnIndex("city_uuid");
        int columnLat = cursor.getColumnIndex("lat");
        int columnLng = cursor.getColumnIndex("lng");
        int len = cursor.getCount();
        cursor.moveToFirst();
        for (int i = 0; i < len; i++) {
            String uuid = cursor.getString(columnLocalityUUID);
            String nameEl = cursor.getString(columnNameEl);
            String nameEn = cursor.getString(columnNameEn);
            String cityUUID = cursor.getString(columnCityUUID);
            double lat = cursor.getDouble(columnLat);
            double lng = cursor.getDouble(columnLng);

            Locality locality = new Locality(uuid, nameEl, nameEn, cityUUID, lat, lng);
            localities.put(uuid, locality);
            cursor.moveToNext();
        }
        cursor.close();

        return localities;
    }

    /**
     * Queries the lookup table through the column-alias map. It returns either null or a cursor
     * already positioned on its first row, never an empty cursor. The caller owns a returned
     * cursor and must close it.
     */
    private Cursor query(String selection, String[] selectionArgs, String[] columns) {
        /* The SQLiteQueryBuilder maps the requested columns to the
         * actual columns of the lookup table, creating a simple column alias mechanism
         */
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Only the lookup table is queried here; pharmacies, localities and cities are never read
        // through this builder.
        builder.setTables("pharmacy_lookup");
        builder.setProjectionMap(mColumnMap);

        Cursor cursor = builder.query(getDatabase(),
                columns, selection, selectionArgs, null, null, null);

        // An empty result is closed here and turned into null, so callers only need a null check.
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Finds pharmacy information matching the query.
     *
     * @param user_query The user string
     * @return a Vector of PharmacyOverview, representing the results.
     */
    public Vector<PharmacyOverview> searchAllPharmacyOverviews(String user_query) {

        // Returns one PharmacyOverview per lookup row whose name matches the query as a prefix
        // search. The returned vector is empty when nothing matches.
        Vector<PharmacyOverview> pharmacyOverviews = new Vector<PharmacyOverview>();

        Cursor cursor = getPharmacyMatches(user_query, new String[]{"suggest_text_1", "suggest_text_2"});
        if(cursor != null){
            int columnSuggestText1 = cursor.getColumnIndex("suggest_text_1");
            int columnSuggestText2 = cursor.getColumnIndex("suggest_text_2");
            int len = cursor.getCount();
            // No moveToFirst is needed, because the cursor from getPharmacyMatches is already on
            // its first row.
            for (int i = 0; i < len; i++) {
                String suggestText1 = cursor.getString(columnSuggestText1);
                String suggestText2 = cursor.getString(columnSuggestText2);
                pharmacyOverviews.add(new PharmacyOverview(suggestText1, suggestText2));
                cursor.moveToNext();
            }
            cursor.close();
        }

        return pharmacyOverviews;

    }

    /**
     * Retrieves a particular row from the pharmacy lookup table
     *
     * @param rowId       The rowid of the lookup entry to retrieve
     * @param columns     The columns to include
     * @return a Cursor pointing to the entry, or null if not found.
     */
    public Cursor getPharmacy(String rowId, String[] columns) {
        // The rowid is passed as a string bind argument; the cursor that comes back must be closed
        // by the caller.
        String selection = "rowid = ?";
        String[] selectionArgs = new String[] {rowId};

        return query(selection, selectionArgs, columns);
    }



    /**
     * Returns a Cursor positioned at the lookup entries whose pharmacy name matches the given prefix
     *
     * @param query       The string to search for
     * @param columns     The columns to include, if null then all are included
     * @return a Cursor pointing to a matching pharmacy, or null if not found.
     */
    public Cursor getPharmacyMatches(String query, String[] columns) {

        // MATCH runs a full-text query, and the appended "*" makes it a prefix search. Each word
        // is quoted, so "phar ze" is sent as "phar" "ze*" and quotes or operator words in the
        // user text are searched as plain words.
        String selection = "suggest_text_1 MATCH ?";
        // Double quotes in the input become spaces before trimming, so "a"b is sent as "a" "b*".
        // Only the last word gets the star, so every earlier word must match a whole term. A null
        // query throws at replace().
        String[] selectionArgs = new String[] {"\"" + query.replace('"', ' ').trim().replaceAll("\\s+", "\" \"") + "*\""};

        return query(selection, selectionArgs, columns);
    }


}
