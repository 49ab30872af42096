/*
 * Exposes one integer, theme_shared_key in the private theme_shared preferences file, to other
 * processes. query ignores the URI and selection and returns a one-column, one-row cursor holding
 * the stored value, or 0 when none is stored. insert stores the value taken from the
 * ContentValues, while delete, update and getType do nothing. onCreate must run first, since it
 * loads the preferences.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class ThemeProvider extends ContentProvider {
    private SharedPreferences mPreferences = null;

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final MatrixCursor cursor = new MatrixCursor(new String[] {
            "theme_shared_key"
        });
        final int result = mPreferences.getInt("theme_shared_key", 0);
        cursor.addRow(new Object[] {
            result
        });
        return cursor;
    }

    @Override
    public boolean onCreate() {
        mPreferences = getContext().getSharedPreferences("theme_shared", 0);
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // commit writes the preferences file before returning rather than in the background.
        mPreferences.edit().putInt("theme_shared_key", values.getAsInteger("theme_shared_key"))
                .commit();
        return null;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
