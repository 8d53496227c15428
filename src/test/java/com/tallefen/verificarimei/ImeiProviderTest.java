/*
 * Checks the IMEI history ContentProvider through the application's ContentResolver, with no
 * activity involved. The first test inserts two rows, reads one by its item URI and all of them by
 * the table URI, checks both MIME types, and deletes one row by id and the rest by table. The
 * second test runs six calls on URIs the provider does not match and expects each to throw.
 */
package com.tallefen.verificarimei;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.tallefen.verificarimei.Data.ImeiContract.ImeiEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The history provider on its two URIs, and an unknown one refused. */
@RunWith(RobolectricTestRunner.class)
public class ImeiProviderTest {

    /**
     * The counts asserted below depend on the provider holding no rows when each test starts.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Only the IMEI and the country are given, so the flag columns take their defaults.
     */
    private Uri insert(String imei, int country) {
        ContentValues values = new ContentValues();
        values.put(ImeiEntry.COLUMN_IMEI_IMEI, imei);
        values.put(ImeiEntry.COLUMN_IMEI_COUNTRY, country);
        return resolver.insert(ImeiEntry.CONTENT_URI, values);
    }

    @Test
    public void queriesInsertsAndDeletesOnBothUris() {
        Uri first = insert("356938035643809", ImeiEntry.PERU);
        Uri second = insert("490154203237518", ImeiEntry.ECUADOR);
        // The URI returned by insert is the table URI followed by a slash and the new row's id.
        assertEquals(ImeiEntry.CONTENT_URI + "/" + ContentUris.parseId(first), first.toString());

        try (Cursor row = resolver.query(second, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("490154203237518", row.getString(row.getColumnIndex(ImeiEntry.COLUMN_IMEI_IMEI)));
            // A flag that was never written reads as 0.
            assertEquals(0, row.getInt(row.getColumnIndex(ImeiEntry.COLUMN_IMEI_STOLEN)));
            assertEquals(1, row.getCount());
        }
        // _id DESC puts the later insert first, which the id check below relies on.
        try (Cursor all = resolver.query(ImeiEntry.CONTENT_URI, null, null, null, "_id DESC")) {
            assertEquals(2, all.getCount());
            all.moveToFirst();
            assertEquals(ContentUris.parseId(second), all.getLong(all.getColumnIndex(ImeiEntry._ID)));
        }
        assertEquals(ImeiEntry.CONTENT_LIST_TYPE, resolver.getType(ImeiEntry.CONTENT_URI));
        assertEquals(ImeiEntry.CONTENT_ITEM_TYPE, resolver.getType(first));

        assertEquals(1, resolver.delete(first, null, null));
        // Deleting an id that is already gone returns 0 rather than failing.
        assertEquals(0, resolver.delete(first, null, null));
        insert("352099001761481", ImeiEntry.GLOBAL);
        // The table URI deletes every remaining row: the second insert and the one just added.
        assertEquals(2, resolver.delete(ImeiEntry.CONTENT_URI, null, null));
        try (Cursor all = resolver.query(ImeiEntry.CONTENT_URI, null, null, null, null)) {
            assertFalse(all.moveToFirst());
        }
    }

    @Test
    public void unknownUrisAreRefused() {
        Uri unknown = Uri.parse("content://com.tallefen.verificarimei/phones");
        Uri notANumber = Uri.withAppendedPath(ImeiEntry.CONTENT_URI, "abc");
        // Covers an unmatched path, an item URI whose id is not a number, insert on an item URI
        // (only the table URI takes inserts), delete, and getType.
        Runnable[] calls = {
                () -> resolver.query(unknown, null, null, null, null),
                () -> resolver.query(notANumber, null, null, null, null),
                () -> resolver.insert(unknown, new ContentValues()),
                () -> resolver.insert(ContentUris.withAppendedId(ImeiEntry.CONTENT_URI, 1), new ContentValues()),
                () -> resolver.delete(unknown, null, null),
                () -> resolver.getType(unknown),
        };
        for (Runnable call : calls) {
            // Either exception counts as refused, so the test does not depend on which one the
            // provider throws.
            try {
                call.run();
                fail("accepted an unknown URI");
            } catch (IllegalArgumentException | IllegalStateException expected) {
                // refused
            }
        }
    }
}
