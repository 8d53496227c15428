/*
 * Lists the saved IMEI lookups and lets a long press share or delete one entry. onCreateView gives
 * the list a cursor adapter and starts a loader, and the loader callbacks hand each new cursor to
 * that adapter, newest id first. A long press queries that one row and keeps its IMEI, country
 * name and a summary text in fields before showing the context menu. The share and delete handlers
 * read those fields, so they depend on onCreateContextMenu having run first for the same row.
 */
package com.tallefen.verificarimei.Fragments;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tallefen.verificarimei.Adapters.ImeiCursorAdapter;
import com.tallefen.verificarimei.Data.ImeiContract;
import com.tallefen.verificarimei.R;

public class HistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    //IMEI LOADER
    private static final int IMEI_LOADER = 0;

    //ADAPTER FOR THE LIST VIEW
    private ImeiCursorAdapter imeiCursorAdapter;

    // URI TO IMEI
    private Uri currentImeiUri;

    //DATA FOR CONTEXT MENU
    private String imeiTitle, summary, country;


    /**
     * Inflates the layout, attaches the adapter and registers the list for long-press menus; rows
     * only appear once the loader delivers its first cursor to onLoadFinished.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.list);

        // The adapter starts with a null cursor, so the list stays empty until the first load
        // completes.
        imeiCursorAdapter = new ImeiCursorAdapter(getContext(), null);

        listView.setAdapter(imeiCursorAdapter);

        //REGISTER CLICK LISTENERS FOR LONG TIME CLICK AND CONFIGURE IT
        registerForContextMenu(listView);

        //PREPARE THE LOADER
        getLoaderManager().initLoader(IMEI_LOADER, null, this);

        return rootView;
    }

    //LOADER METHODS
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        //RETURN EVERITHING FROM THE TABLE
        return new CursorLoader(getContext(),
                ImeiContract.ImeiEntry.CONTENT_URI,
                null, null, null, "_id DESC");
    }


    /**
     * swapCursor hands the new cursor to the adapter without closing the old one, because the
     * CursorLoader owns and closes the cursors it delivers.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        imeiCursorAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor here stops the adapter from reading a cursor the loader is about to
        // close.
        imeiCursorAdapter.swapCursor(null);
    }

    //CONTEXT MENU METHODS

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The vibration lasts 70 milliseconds and marks that the long press was taken.
        super.onCreateContextMenu(menu, v, menuInfo);

        ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(70);

        // The cast holds because the menu was registered on a ListView, whose long presses carry
        // AdapterContextMenuInfo; info.id is the row's _id supplied by the cursor adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        //GET THE URI BY THE ID
        currentImeiUri = ContentUris.withAppendedId(ImeiContract.ImeiEntry.CONTENT_URI, info.id);

        //QUERY ABOUT THE IMEI I AM BEING TAPPED
        Cursor cursor = getActivity().getContentResolver().query(currentImeiUri, null,
                null, null, null);

        // The query is for one id, so only the first row is read.
        cursor.moveToFirst();

        //GET IMEI INFORMATION
        imeiTitle = cursor.getString(cursor.getColumnIndex("imei"));
        // Fills country and summary from the same row, so it must run before the cursor is closed.
        getShareText(cursor);

        cursor.close();

        menu.setHeaderTitle("IMEI: " + imeiTitle);

        // Items from menu_context reach onContextItemSelected, which relies on the fields just set
        // above.
        getActivity().getMenuInflater().inflate(R.menu.menu_context, menu);
    }

    /**
     * Returns true for the share and delete items it handles; every other item goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.share:
                shareImei();
                return true;

            case R.id.delete:
                deleteImei();
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sends the text from intentToSend as plain text through a chooser titled with send_imei_to.
     */
    private void shareImei() {

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, intentToSend());
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.send_imei_to)));
    }

    private String intentToSend() {

        // Example: a Peru row gives "PERU", then "IMEI: " followed by the number, then its four
        // status lines and the trailing store link taken from summary.
        return country + "\n" + "IMEI: " + imeiTitle + "\n" + summary;
    }


    /**
     * Asks for confirmation first; only the positive button deletes the row at currentImeiUri, the
     * one most recently long-pressed, and the negative button just closes the dialog.
     */
    private void deleteImei() {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();

        alertDialog.setTitle(getString(R.string.delete_imei));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The row is removed through the content resolver rather than by editing
                        // the list or adapter.
                        getActivity().getContentResolver().delete(currentImeiUri, null, null);
                        dialogInterface.dismiss();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        alertDialog.show();
    }

    /**
     * Sets both share fields from the open cursor: country first, then summary, whose branches
     * depend on that country name.
     */
    private void getShareText(Cursor cursor) {

        selectCountry(cursor);
        summaryInformation(cursor);
    }

    private void selectCountry(Cursor cursor) {

        // Codes 0 to 6 are mapped; any other code leaves country holding the value from the
        // previous long press, or null on the first one.
        int countryConsulted = cursor.getInt(cursor.getColumnIndex("country"));

        // Example: a stored code equal to ImeiContract.ImeiEntry.PERU sets country to "PERU",
        // while GLOBAL is shown as "GSMA".
        switch (countryConsulted) {

            case ImeiContract.ImeiEntry.ECUADOR:
                country = "ECUADOR";
                break;

            case ImeiContract.ImeiEntry.COLOMBIA:
                country = "COLOMBIA";
                break;

            case ImeiContract.ImeiEntry.PERU:
                country = "PERU";
                break;

            case ImeiContract.ImeiEntry.GLOBAL:
                country = "GSMA";
                break;

            case ImeiContract.ImeiEntry.ARGENTINA:
                country = "ARGENTINA";
                break;

            case ImeiContract.ImeiEntry.BRASIL:
                country = "BRASIL";
                break;

            case ImeiContract.ImeiEntry.MEXICO:
                country = "MEXICO";
                break;
        }
    }

    /**
     * Turns each flag column into SI or NO, then keeps only the flags that matter for the row's
     * country; the value 1 counts as SI and any other value reads as NO.
     */
    private void summaryInformation(Cursor cursor) {

        String stolen = "";

        if (cursor.getInt(cursor.getColumnIndex("stolen")) == 1) {
            stolen = "SI";
        } else { stolen = "NO"; }

        String approved = "";

        if (cursor.getInt(cursor.getColumnIndex("approved")) == 1) {
            approved = "SI";
        } else {approved = "NO"; }

        String blocked = "";

        if (cursor.getInt(cursor.getColumnIndex("blocked")) == 1) {
            blocked = "SI";
        } else { blocked = "NO"; }

        String lost = "";

        if (cursor.getInt(cursor.getColumnIndex("lost")) == 1) {
            lost = "SI";
        } else { lost = "NO"; }

        String recovered = "";

        if (cursor.getInt(cursor.getColumnIndex("recovered")) == 1) {
            recovered = "SI";
        } else { recovered = "NO"; }

        String reported = "";

        if (cursor.getInt(cursor.getColumnIndex("reported")) == 1) {
            reported = "SI";
        } else { reported = "NO"; }

        selectCountry(cursor);

        // Ecuador shows stolen and approved; Colombia shows stolen, blocked and lost; Peru shows
        // those three plus recovered; GSMA, Argentina, Brasil and Mexico show only reported.
        // Example: a Colombia row with stolen=1 gives the stolen label with SI, then blocked NO
        // and lost NO.
        if (country.contains("ECUADOR")) {

            summary = getString(R.string.stolen_history) + " " + stolen + "\n" +
                    getString(R.string.approved_history) + " " + approved;

        } else if (country.contains("COLOMBIA")) {

            summary = getString(R.string.stolen_history) + " " + stolen + "\n" +
                    getString(R.string.blocked_history) + " " + blocked + "\n" +
                    getString(R.string.lost_history) + " " + lost;

        } else if (country.contains("PERU")) {

            summary = getString(R.string.stolen_history) + " " + stolen + "\n" +
                    getString(R.string.blocked_history) + " " + blocked + "\n" +
                    getString(R.string.lost_history) + " " + lost + "\n" +
                    getString(R.string.recovered_history) + " " + recovered;

        } else if (country.contains("GSMA") || country.contains("ARGENTINA")
                || country.contains("BRASIL") || country.contains("MEXICO")) {

            summary = getString(R.string.reported_history) +  " " + reported;

        }

        // The store link goes after whichever country summary was built, separated from it by a
        // blank line.
        summary+= "\n\nhttps://play.google.com/store/apps/details?id=com.tallefen.verificarimei";
    }
}
