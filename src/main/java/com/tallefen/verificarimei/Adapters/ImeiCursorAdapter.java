/*
 * Binds each row of an IMEI results cursor to one list item. newView only inflates the list_item
 * layout; bindView calls summaryInformation first, which turns the row's 0/1 flag columns into
 * localized yes/no strings, calls selectCountry to map the integer country code to a name, a badge
 * label and a color resource, and builds a summary text chosen by country. Those results are
 * passed to bindView through instance fields rather than return values, so they always describe
 * the row being bound at that moment, and bindView then fills the text views and the badge color
 * from them.
 */
package com.tallefen.verificarimei.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.tallefen.verificarimei.Data.ImeiContract;
import com.tallefen.verificarimei.R;

public class ImeiCursorAdapter extends CursorAdapter {

    /**
     * Per-row scratch state, written by summaryInformation and selectCountry and read by bindView;
     * one set of fields serves every row the adapter binds.
     */
    private String country;
    /**
     * Holds a color resource ID such as R.color.peru, not an ARGB value, so bindView resolves it
     * with ContextCompat.getColor before use.
     */
    private int countryColor;
    private String summary;
    /**
     * True when any of the stolen, blocked, lost, recovered or reported columns is 1 for the
     * current row.
     */
    private boolean redColor;
    private boolean orangeColor;
    private String countryToListView;

    public ImeiCursorAdapter(Context context, Cursor c) {
        // A flags value of 0 means CursorAdapter registers no content observer, so new data
        // reaches the list only when the caller swaps in a new cursor.
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // attachToRoot is false because the list attaches the row itself; passing the parent still
        // lets the layout's params be resolved.
        return LayoutInflater.from(context).inflate(R.layout.list_item, viewGroup, false);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        //Find individual views of the list item to modify
        TextView imeiTextView = (TextView) view.findViewById(R.id.imei);
        TextView countryTextView = (TextView) view.findViewById(R.id.country);
        TextView summaryTextView = (TextView) view.findViewById(R.id.summary);
        TextView hourTextView = (TextView) view.findViewById(R.id.textview_hour);
        TextView dateTextView = (TextView) view.findViewById(R.id.textview_date);

        // Must run before the views are filled, because it sets countryColor, summary, redColor
        // and countryToListView for this row.
        summaryInformation(cursor, context);


        // Extract properties from cursor table
        String imei = cursor.getString(cursor.getColumnIndex(ImeiContract.ImeiEntry.COLUMN_IMEI_IMEI));
        String dateIMEI = cursor.getString(cursor.getColumnIndex(ImeiContract.ImeiEntry.COLUMN_IMEI_DATE_CONSULTED));
        String hourIMEI = cursor.getString(cursor.getColumnIndex(ImeiContract.ImeiEntry.COLUMN_IMEI_HOUR_CONSULTED));


        // The cast requires the country view's background to be a shape drawable, since setColor
        // exists only on GradientDrawable.
        GradientDrawable countryBadge = (GradientDrawable) countryTextView.getBackground();

        // Set the background color of the country of the current entry on its badge
        countryBadge.setColor(ContextCompat.getColor(context, countryColor));

       // Both branches set the color explicitly because a recycled row view may still carry red
       // text from the row it showed before.
       if(redColor){
           imeiTextView.setTextColor(Color.RED);
        }else{
            imeiTextView.setTextColor(ContextCompat.getColor(context,R.color.primary_text));
        }


        imeiTextView.setText("IMEI: " + imei);
        countryTextView.setText(countryToListView);
        summaryTextView.setText(summary);
        hourTextView.setText(hourIMEI);
        dateTextView.setText(dateIMEI);


    }


    /**
     * Maps the country column's integer code to three fields, for example code 1 gives "Colombia",
     * badge "CO" and R.color.colombia. A code with no case leaves all three fields as they were.
     */
    private void selectCountry(Cursor cursor) {

        switch (cursor.getInt(cursor.getColumnIndex(ImeiContract.ImeiEntry.COLUMN_IMEI_COUNTRY))) {
            case ImeiContract.ImeiEntry.ECUADOR:
                country = "Ecuador";
                countryToListView = "EC";
                this.countryColor = R.color.ecuador;
                break;
            case ImeiContract.ImeiEntry.COLOMBIA:
                country = "Colombia";
                countryToListView = "CO";
                this.countryColor = R.color.colombia;
                break;
            case ImeiContract.ImeiEntry.PERU:
                country = "Peru";
                countryToListView = "PE";
                this.countryColor = R.color.peru;
                break;
            case ImeiContract.ImeiEntry.GLOBAL:
                country = "GSMA";
                countryToListView = "GL";
                this.countryColor = R.color.global;
                break;
            case ImeiContract.ImeiEntry.ARGENTINA:
                country = "Argentina";
                countryToListView = "AR";
                this.countryColor = R.color.argentina;
                break;
            case ImeiContract.ImeiEntry.BRASIL:
                country = "Brasil";
                countryToListView = "BR";
                this.countryColor = R.color.brasil;
                break;
            case ImeiContract.ImeiEntry.MEXICO:
                country = "Mexico";
                countryToListView = "MX";
                this.countryColor = R.color.mexico;
                break;

        }

    }

    /**
     * Each flag counts as yes only when its column equals exactly 1. The summary lists only the
     * flags that apply to the row's country. For example, a Colombia row with stolen=1, blocked=0
     * and lost=0 gives three lines, stolen yes, blocked no and lost no, and redColor becomes true.
     */
    private void summaryInformation(Cursor cursor, Context context) {

        String stolen;
        String approved;
        String blocked;
        String lost;
        String recovered;
        String reported;


        if (cursor.getInt(cursor.getColumnIndex(ImeiContract.ImeiEntry.COLUMN_IMEI_STOLEN)) == 1) {
            stolen = context.getString(R.string.yes);
        } else {
            stolen = context.getString(R.string.no);
        }

        if (cursor.getInt(cursor.getColumnIndex(ImeiContract.ImeiEntry.COLUMN_IMEI_APPROVED)) == 1) {
            approved = context.getString(R.string.yes);
        } else {
            approved = context.getString(R.string.no);
        }

        if (cursor.getInt(cursor.getColumnIndex(ImeiContract.ImeiEntry.COLUMN_IMEI_BLOCKED)) == 1) {
            blocked = context.getString(R.string.yes);
        } else {
            blocked = context.getString(R.string.no);
        }

        if (cursor.getInt(cursor.getColumnIndex(ImeiContract.ImeiEntry.COLUMN_IMEI_LOST)) == 1) {
            lost = context.getString(R.string.yes);
        } else {
            lost = context.getString(R.string.no);
        }

        if (cursor.getInt(cursor.getColumnIndex(ImeiContract.ImeiEntry.COLUMN_IMEI_RECOVERED)) == 1) {
            recovered = context.getString(R.string.yes);
        } else {
            recovered = context.getString(R.string.no);
        }

        if (cursor.getInt(cursor.getColumnIndex(ImeiContract.ImeiEntry.COLUMN_IMEI_REPORTED)) == 1) {
            reported = context.getString(R.string.yes);
        } else {
            reported = context.getString(R.string.no);
        }

        // Must run before the country checks below, because they read the country field that this
        // call sets.
        selectCountry(cursor);


        // Ecuador shows stolen and approved, Colombia shows stolen, blocked and lost, and Peru
        // adds recovered. The remaining four countries show only the reported flag.
        if (country.contains("Ecuador")) {
            summary = context.getString(R.string.stolen_history) + " " + stolen + "\n" +
                    context.getString(R.string.approved_history) + " " + approved;
        } else if (country.contains("Colombia")) {
            summary = context.getString(R.string.stolen_history) + " " + stolen + "\n" +
                    context.getString(R.string.blocked_history) + " " + blocked + "\n" +
                    context.getString(R.string.lost_history) + " " + lost;
        } else if (country.contains("Peru")) {
            summary = context.getString(R.string.stolen_history) + " " + stolen + "\n" +
                    context.getString(R.string.blocked_history) + " " + blocked + "\n" +
                    context.getString(R.string.lost_history) + " " + lost + "\n" +
                    context.getString(R.string.recovered_history) + " " + recovered;
        } else if (country.contains("GSMA")) {
            summary = context.getString(R.string.reported_history) + " " + reported;
        } else if (country.contains("Argentina")) {
            summary = context.getString(R.string.reported_history) + " " + reported;
        } else if (country.contains("Brasil")) {
            summary = context.getString(R.string.reported_history) + " " + reported;
        } else if (country.contains("Mexico")) {
            summary = context.getString(R.string.reported_history) + " " + reported;
        }


        // Approved is left out, so approval alone never turns the IMEI red. Flags hidden from a
        // country's summary still count, so reported=1 on an Ecuador row makes the text red.
        if (stolen.equals(context.getString(R.string.yes)) || blocked.equals(context.getString(R.string.yes)) || lost.equals(context.getString(R.string.yes)) || recovered.equals(context.getString(R.string.yes)) || reported.equals(context.getString(R.string.yes))) {
            redColor = true;
        } else {
            redColor = false;
        }

        // True only for Ecuador rows whose approved column is not 1.
        if (approved.equals(context.getString(R.string.no)) && country.contains("Ecuador")) {
            orangeColor = true;
        } else {
            orangeColor = false;
        }


    }
}
