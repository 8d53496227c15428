package com.tallefen.verificarimei.Data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.Nullable;

public class ImeiProvider extends ContentProvider {

    private static final int IMEIS = 100;
    private static final int IMEI_ID = 101;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(ImeiContract.CONTENT_AUTHORITY, ImeiContract.PATH_IMEI, IMEIS);
        // "#" matches only numeric ids, so imei/abc falls through to NO_MATCH.
        sUriMatcher.addURI(ImeiContract.CONTENT_AUTHORITY, ImeiContract.PATH_IMEI + "/#", IMEI_ID);
    }

    private ImeiDbHelper imeiDbHelper;

    @Override
    public boolean onCreate() {
        imeiDbHelper = new ImeiDbHelper(getContext());
        return false;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The database is opened lazily here, not in onCreate.
        SQLiteDatabase database = imeiDbHelper.getReadableDatabase();
        // This cursor will hold the result of the query
        Cursor cursor;
        int match = sUriMatcher.match(uri);
        switch (match) {
            case IMEIS:
                // For the IMEIS code, query the results table directly with the given
                // projection, selection, selection arguments, and sort order. The cursor
                // could contain multiple rows of the results table.
                cursor = database.query(ImeiContract.ImeiEntry.TABLE_NAME, projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            case IMEI_ID:
                // For the IMEI_ID code, extract out the ID from the URI.
                // For an example URI such as "content://com.tallefen.verificarimei/imei/3",
                // the selection will be "_id=?" and the selection argument will be a
                // String array containing the actual ID of 3 in this case.
                //
                // For every "?" in the selection, we need to have an element in the selection
                // arguments that will fill in the "?". Since we have 1 question mark in the
                // selection, we have 1 String in the selection arguments' String array.
                selection = ImeiContract.ImeiEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                // This will perform a query on the results table where the _id equals 3 to return a
                // Cursor containing that row of the table.
                cursor = database.query(ImeiContract.ImeiEntry.TABLE_NAME, projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            default:
                // Unknown URIs throw rather than return null.
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }

        // Set notification URI on the Cursor,
        // so we know what content URI the Cursor was created for.
        // If the data at this URI changes, then we know we need to update the Cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case IMEIS:
                return ImeiContract.ImeiEntry.CONTENT_LIST_TYPE;
            case IMEI_ID:
                return ImeiContract.ImeiEntry.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalStateException("Unknown URI " + uri + " with match " + match);
        }
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case IMEIS:
                return insertImei(uri, values);
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }
    }

    private long id;

    private Uri insertImei(Uri uri, ContentValues contentValues) {
        SQLiteDatabase database = imeiDbHelper.getWritableDatabase();
        // If the insert fails, insert returns -1, and the returned URI then ends in /-1.
        id = database.insert(ImeiContract.ImeiEntry.TABLE_NAME, null, contentValues);
        // Notifies on every insert, so cursors registered on this URI reload.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = imeiDbHelper.getWritableDatabase();
        // Track the number of rows that were deleted
        int rowsDeleted;
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case IMEIS:
                // Delete all rows that match the selection and selection args
                rowsDeleted = database.delete(ImeiContract.ImeiEntry.TABLE_NAME, selection, selectionArgs);
                break;
            case IMEI_ID:
                // Delete a single row given by the ID in the URI
                selection = ImeiContract.ImeiEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                rowsDeleted = database.delete(ImeiContract.ImeiEntry.TABLE_NAME, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Deletion is not supported for " + uri);
        }

        // If 1 or more rows were deleted, then notify all listeners that the data at the
        // given URI has changed
        if (rowsDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        // Return the number of rows deleted
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update reports 0 rows changed and sends no notification.
        return 0;
    }


}
