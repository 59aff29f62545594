/*
 * A content provider whose only real operation is getType, used as a string channel for one status
 * value. setstatus stores the v query parameter, and getstatus returns it. The value lives only in
 * this provider's memory, so it is lost when the process ends. Query, insert, delete and update do
 * nothing.
 */
package com.brivivan.tz.lib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Answers ZStatusUtil through getType, at the app's package as authority: setstatus?v=... keeps
 * the value, and getstatus gives the value last set (null before any).
 */
public class ZStatusProvider extends ContentProvider {

    /**
     * volatile makes a value set on one binder thread visible to a later getstatus on another.
     */
    public volatile String status;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        if ("setstatus".equals(uri.getLastPathSegment())) {
            // A setstatus without a v parameter stores null, so later reads return null.
            status = uri.getQueryParameter("v");
            return null;
        }
        if ("getstatus".equals(uri.getLastPathSegment())) {
            return status;
        }
        // Any other last path segment stores nothing and returns null.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
