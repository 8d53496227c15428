/*
 * Exercises the history screen of MainActivity against rows in the IMEI content provider, made
 * either by real lookups or by inserting them directly. Tests open the list from the toolbar and
 * wait until the ListView has the expected number of children. They then read each row's country
 * badge, IMEI, summary, date, hour and colours. The context menu is reached by a long press, and
 * its dialog items are clicked by position, share at 0 and delete at 1; a share is read back from
 * the chooser intent that gets started. The tall screen qualifier gives room to lay out every row,
 * since a ListView only creates children for rows on screen.
 */
package com.tallefen.verificarimei;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tallefen.verificarimei.Data.ImeiContract.ImeiEntry;
import com.tallefen.verificarimei.Fragments.HistoryFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The history list, its delete button and a row's context menu. */
@Config(qualifiers = "h1200dp")
public class HistoryTest extends AppTest {

    /**
     * The ending each shared text is expected to carry after a blank line.
     */
    private static final String LINK = "\n\nhttps://play.google.com/store/apps/details?id=com.tallefen.verificarimei";

    private ListView list;

    /**
     * Each named flag column is set to 1; unnamed flags keep the provider's defaults, which the
     * rows show as NO.
     */
    private void insert(String imei, int country, String... flags) {
        ContentValues values = new ContentValues();
        values.put(ImeiEntry.COLUMN_IMEI_IMEI, imei);
        values.put(ImeiEntry.COLUMN_IMEI_COUNTRY, country);
        for (String flag : flags) {
            values.put(flag, 1);
        }
        values.put(ImeiEntry.COLUMN_IMEI_DATE_CONSULTED, "12-12-2026 ");
        values.put(ImeiEntry.COLUMN_IMEI_HOUR_CONSULTED, "9:30 AM");
        context().getContentResolver().insert(ImeiEntry.CONTENT_URI, values);
    }

    /** Opens the history from the toolbar and waits for its rows to show. */
    private void openHistory(int rows) throws InterruptedException {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.history, 0);
        // Runs the fragment switch so the list exists before it is looked up.
        idle();
        list = (ListView) activity.findViewById(R.id.list);
        // Rows arrive after the screen shows, so the child count is polled instead of read once.
        waitFor(() -> list.getChildCount() == rows);
    }

    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private int imeiColor(int row) {
        // The IMEI's text colour is how a row shows whether any flag is set: red when one is, the
        // primary text colour otherwise.
        return ((TextView) list.getChildAt(row).findViewById(R.id.imei)).getCurrentTextColor();
    }

    private int badgeColor(int row) {
        // The badge's background is a GradientDrawable; its shadow reports the colour last set on
        // it, which is the country's colour.
        return shadowOf((GradientDrawable) list.getChildAt(row).findViewById(R.id.country).getBackground())
                .getLastSetColor();
    }

    private int color(int id) {
        return ContextCompat.getColor(activity, id);
    }

    /** Long-presses a row and picks an item of its context menu. */
    private void pick(int row, int item) {
        list.getChildAt(row).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // Maps the menu id to its place in the dialog list: share first, and any other id second.
        int position = item == R.id.share ? 0 : 1;
        // performItemClick needs a view, so one is built from the adapter; the click then reaches
        // the same listener a tap would.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        idle();
    }

    private String sharedText(int row) {
        pick(row, R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The text sits in the intent wrapped inside the chooser under EXTRA_INTENT.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void historyListsLookupsNewestFirstAndDeletesAllOnConfirmation() throws Exception {
        // Two real lookups, Ecuador then Argentina; newest first puts Argentina at row 0.
        launch();
        choose(R.id.nav_ecuador);
        type(R.id.imei_edit_text, "490154203237518");
        lookUp();
        choose(R.id.nav_argentina);
        type(R.id.imei_edit_text, "356938035643809");
        lookUp();

        openHistory(2);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flcontent) instanceof HistoryFragment);
        assertEquals(activity.getString(R.string.history), activity.getTitle());
        // On this screen the lookup buttons are hidden and only the history delete button is
        // shown.
        assertFalse(visible(MainActivity.fabMenu));
        assertTrue(visible(MainActivity.fabHistory));

        // Argentina shows the reported flag alone; this IMEI is reported, so its text is red.
        assertEquals("AR", text(0, R.id.country));
        assertEquals("IMEI: 356938035643809", text(0, R.id.imei));
        assertEquals("Reportado: SI", text(0, R.id.summary));
        assertEquals(Color.RED, imeiColor(0));
        assertEquals(color(R.color.argentina), badgeColor(0));
        // The row shows the date and hour when the lookup ran, compared with MainActivity's own
        // formatters.
        assertEquals(MainActivity.actualDate(), text(0, R.id.textview_date));
        assertEquals(MainActivity.actualHour(), text(0, R.id.textview_hour));

        assertEquals("EC", text(1, R.id.country));
        // The approved IMEI sets no flag that marks it, so its text keeps the primary colour.
        assertEquals("Robado: NO\nHomologado: SI", text(1, R.id.summary));
        assertEquals(color(R.color.primary_text), imeiColor(1));
        assertEquals(color(R.color.ecuador), badgeColor(1));

        // The first confirmation is declined with the negative button, so both rows must still be
        // stored.
        tap(R.id.fab_button_history);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, history().getCount());

        tap(R.id.fab_button_history);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits on the list, which refreshes after the delete, before counting the provider's
        // rows.
        waitFor(() -> list.getChildCount() == 0);
        assertEquals(0, history().getCount());
    }

    @Test
    public void longPressSharesARowAndDeletesItOnConfirmation() throws Exception {
        // Rows go straight into the provider, and launchOn opens history directly, so no lookup is
        // needed.
        insert("352099001761481", ImeiEntry.GLOBAL);
        insert("356938035643809", ImeiEntry.MEXICO, ImeiEntry.COLUMN_IMEI_REPORTED);
        launchOn(MainActivity.HISTORY_FRAGMENT);
        openHistory(2);

        // A share starts with the country name in capitals, then the same lines as the row's
        // summary.
        assertEquals("MEXICO\nIMEI: 356938035643809\nReportado: SI" + LINK, sharedText(0));

        pick(0, R.id.delete);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the Mexico row is deleted, the Global row moves up to position 0 as the only one
        // left.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("IMEI: 352099001761481", text(0, R.id.imei));
    }

    @Test
    public void eachCountryGroupHasItsOwnSummaryColourAndShareText() throws Exception {
        // Inserted oldest to newest, so Brasil lands at row 0 and Ecuador at row 3.
        insert("000000000000001", ImeiEntry.ECUADOR, ImeiEntry.COLUMN_IMEI_APPROVED, ImeiEntry.COLUMN_IMEI_LOST);
        insert("000000000000002", ImeiEntry.COLOMBIA, ImeiEntry.COLUMN_IMEI_BLOCKED);
        insert("000000000000003", ImeiEntry.PERU, ImeiEntry.COLUMN_IMEI_RECOVERED);
        insert("000000000000004", ImeiEntry.BRASIL);
        launchOn(MainActivity.HISTORY_FRAGMENT);
        openHistory(4);

        // Brasil: only reported is shown, and nothing is set.
        assertEquals("BR", text(0, R.id.country));
        assertEquals("Reportado: NO", text(0, R.id.summary));
        assertEquals(color(R.color.primary_text), imeiColor(0));
        assertEquals(color(R.color.brasil), badgeColor(0));
        assertEquals("BRASIL\nIMEI: 000000000000004\nReportado: NO" + LINK, sharedText(0));

        // Peru: recovered alone turns the IMEI red.
        assertEquals("Robado: NO\nBloqueado: NO\nPerdido: NO\nRecuperado: SI", text(1, R.id.summary));
        assertEquals(Color.RED, imeiColor(1));
        assertEquals(color(R.color.peru), badgeColor(1));
        // A share lists all four Peru states, set or not.
        assertEquals("PERU\nIMEI: 000000000000003\nRobado: NO\nBloqueado: NO\nPerdido: NO\nRecuperado: SI" + LINK,
                sharedText(1));

        // Colombia: stolen, blocked and lost.
        assertEquals("Robado: NO\nBloqueado: SI\nPerdido: NO", text(2, R.id.summary));
        assertEquals(Color.RED, imeiColor(2));
        assertEquals(color(R.color.colombia), badgeColor(2));
        assertEquals("COLOMBIA\nIMEI: 000000000000002\nRobado: NO\nBloqueado: SI\nPerdido: NO" + LINK,
                sharedText(2));

        // Ecuador: stolen and approved only, yet a set flag it does not show still marks it red.
        assertEquals("Robado: NO\nHomologado: SI", text(3, R.id.summary));
        // Lost is set on this row, and it alone turns the text red.
        assertEquals(Color.RED, imeiColor(3));
        assertEquals(color(R.color.ecuador), badgeColor(3));
        assertEquals("ECUADOR\nIMEI: 000000000000001\nRobado: NO\nHomologado: SI" + LINK, sharedText(3));
    }
}
