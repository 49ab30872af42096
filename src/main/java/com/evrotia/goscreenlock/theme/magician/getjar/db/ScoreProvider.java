package com.evrotia.goscreenlock.theme.magician.getjar.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Keeps the game's best score, as ThemeProvider keeps its key: query returns one row with column
 * "score" (0 when none was stored), insert stores the "score" value, and the other operations do
 * nothing.
 */
public class ScoreProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri
            .parse("content://com.evrotia.goscreenlock.theme.magician.getjar.ScoreProvider");

    private SharedPreferences mPreferences = null;

    @Override
    public boolean onCreate() {
        mPreferences = getContext().getSharedPreferences("score", 0);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final MatrixCursor cursor = new MatrixCursor(new String[] {
            "score"
        });
        cursor.addRow(new Object[] {
            mPreferences.getInt("score", 0)
        });
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mPreferences.edit().putInt("score", values.getAsInteger("score")).commit();
        return uri;
    }

    @Override
    public String getType(Uri uri) {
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
