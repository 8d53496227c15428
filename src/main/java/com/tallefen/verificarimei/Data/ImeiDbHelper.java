/*
 * Creates and opens the SQLite file imei.db, whose one table, results, takes its column names from
 * ImeiContract.
 */
package com.tallefen.verificarimei.Data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tallefen.verificarimei.Data.ImeiContract.ImeiEntry;

public class ImeiDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "imei.db";

    /**
     * Changing this number makes SQLiteOpenHelper call onUpgrade for databases created earlier;
     * onCreate runs only when the file does not exist yet.
     */
    private static final int DATABASE_VERSION = 2;

    public ImeiDbHelper(Context context){super(context, DATABASE_NAME, null, DATABASE_VERSION);}

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // The flag columns default to 0, so an insert that omits a flag stores no. AUTOINCREMENT
        // keeps deleted _id values from being reused.
        String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + ImeiEntry.TABLE_NAME + " ("
                        + ImeiEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + ImeiEntry.COLUMN_IMEI_IMEI + " TEXT, "
                        + ImeiEntry.COLUMN_IMEI_COUNTRY + " INTEGER, "
                        + ImeiEntry.COLUMN_IMEI_STOLEN + " INTEGER DEFAULT 0, "
                        + ImeiEntry.COLUMN_IMEI_APPROVED + " INTEGER DEFAULT 0, "
                        + ImeiEntry.COLUMN_IMEI_BLOCKED + " INTEGER DEFAULT 0, "
                        + ImeiEntry.COLUMN_IMEI_LOST + " INTEGER DEFAULT 0, "
                        + ImeiEntry.COLUMN_IMEI_RECOVERED + " INTEGER DEFAULT 0, "
                        + ImeiEntry.COLUMN_IMEI_REPORTED + " INTEGER DEFAULT 0, "
                        + ImeiEntry.COLUMN_IMEI_HOUR_CONSULTED + " TEXT, "
                        + ImeiEntry.COLUMN_IMEI_DATE_CONSULTED + " TEXT);";


        sqLiteDatabase.execSQL(SQL_CREATE_ENTRIES);

    }

    /**
     * This is called when the database needs to be upgraded.
     */


    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
