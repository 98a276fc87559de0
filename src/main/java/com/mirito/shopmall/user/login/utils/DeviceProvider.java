/*
 * A content provider that keeps a set of device ids as a string set under deviceId in a private
 * SharedPreferences file. query returns every stored id as a one-column cursor, ignoring the uri,
 * projection and selection. insert adds one id. update and delete change nothing and report 0
 * rows.
 */
package com.mirito.shopmall.user.login.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * 设备号：content://<包名>.device.providers/device，列 deviceId，存在 SharedPreferences 里
 */
public class DeviceProvider extends ContentProvider {

    private static final String KEY = "deviceId";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("device_provider", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{KEY});
        // When nothing is stored, the empty default set yields an empty cursor. Row order follows
        // the set's iteration order and is not fixed.
        for (String id : prefs().getStringSet(KEY, new HashSet<String>())) {
            cursor.addRow(new Object[]{id});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copies the set before adding, because the set SharedPreferences returns must not be
        // modified in place.
        Set<String> ids = new HashSet<>(prefs().getStringSet(KEY, new HashSet<String>()));
        // Adding an id that is already stored leaves the set unchanged.
        ids.add(values.getAsString(KEY));
        prefs().edit().putStringSet(KEY, ids).apply();
        // Returns the request uri unchanged rather than a uri for the new row.
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
