/*
 * Defines the content URIs, MIME types, table name, column names and integer country codes shared
 * by the provider, the database helper and the list adapter, so all three agree on the results
 * table layout.
 */
package com.tallefen.verificarimei.Data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * API Contract for the IMEI results database.
 */
public final class ImeiContract {


    /**
     * The path segment the provider matches: "imei" for the whole table and "imei/#" for a single
     * row by _id.
     */
    public static final String PATH_IMEI = "imei";
    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private ImeiContract() {
    }

    public static final String CONTENT_AUTHORITY = "com.tallefen.verificarimei";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Inner class that defines constant values for the IMEI results database table.
     * Each entry in the table represents a single IMEI query.
     */
    public static final class ImeiEntry implements BaseColumns {

        public final static String TABLE_NAME = "results";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, PATH_IMEI);
        /**
         * Returned by getType for the whole-table URI. CURSOR_DIR_BASE_TYPE marks a result of many
         * rows, and CONTENT_ITEM_TYPE below uses the single-row base type instead.
         */
        public static final String CONTENT_LIST_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_IMEI;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_IMEI;
        /**
         * These values are stored in the country column, and the list adapter switches on them, so
         * renumbering changes how rows already saved are displayed.
         */
        public final static int ECUADOR = 0;
        public final static int COLOMBIA = 1;
        public final static int PERU = 2;
        public final static int GLOBAL = 3;
        public final static int ARGENTINA = 4;
        public final static int BRASIL = 5;
        public final static int MEXICO = 6;
        public final static int VENEZUELA = 7;
        public final static String _ID = BaseColumns._ID;
        public final static String COLUMN_IMEI_IMEI = "imei";
        public final static String COLUMN_IMEI_COUNTRY = "country";
        /**
         * Flag columns hold 0 or 1 and default to 0; the list adapter treats only 1 as yes.
         */
        public final static String COLUMN_IMEI_STOLEN = "stolen";
        public final static String COLUMN_IMEI_APPROVED = "approved";
        public final static String COLUMN_IMEI_BLOCKED = "blocked";
        public final static String COLUMN_IMEI_LOST = "lost";
        public final static String COLUMN_IMEI_RECOVERED = "recovered";
        /**
         * Date and hour are stored as text and shown exactly as stored.
         */
        public final static String COLUMN_IMEI_DATE_CONSULTED = "dateConsulted";
        public final static String COLUMN_IMEI_HOUR_CONSULTED = "hourConsulted";
        public final static String COLUMN_IMEI_REPORTED = "reported";
    }
}
