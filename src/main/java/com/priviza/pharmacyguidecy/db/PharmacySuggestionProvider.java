/*
 * Each query passes the URI's last path segment to the shared DatabaseHelper. For a shortcut path
 * that segment is a lookup row id, and otherwise it is the text the user typed. The provider only
 * reads, so insert, delete and update throw.
 */
package com.priviza.pharmacyguidecy.db;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Answers the search dialog's suggestion queries (.../search_suggest_query/<query>) and shortcut
 * refreshes (.../search_suggest_shortcut/<rowid>) from the pharmacy lookup table.
 */
public class PharmacySuggestionProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing is opened here; the database helper is fetched again on each query.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(getContext());
        // The first segment names the kind of request. For ".../search_suggest_shortcut/12" it is
        // the shortcut path, and "12" is the last segment passed on as the row id.
        if (SearchManager.SUGGEST_URI_PATH_SHORTCUT.equals(uri.getPathSegments().get(0))) {
            return databaseHelper.getPharmacy(uri.getLastPathSegment(), null);
        }
        // The typed text is passed as it arrives. The tests show that "gam" matches "Gamma", while
        // "amma" yields null rather than an empty cursor.
        return databaseHelper.getPharmacyMatches(uri.getLastPathSegment(), null);
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
