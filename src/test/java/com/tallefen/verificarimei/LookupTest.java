/*
 * Runs a lookup on each country screen of MainActivity against LookupServices and checks the
 * result dialog's text and the history row it stores. This includes the country number each screen
 * writes: Ecuador 0, Colombia 1, Peru 2, Global 3, Argentina 4, Brasil 5 and Mexico 6. Ecuador
 * with its switch on, and Colombia, load a captcha image from the services; the tests read the
 * expected answer back from lastCaptcha and check what a wrong, empty or unloadable captcha does.
 * Other tests cover the barcode scanner hand-off, a short IMEI, a stopped service, a screen turned
 * while a lookup runs, the erase button and the device's own IMEI.
 */
package com.tallefen.verificarimei;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.List;

import services.LookupServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lookups on each screen against the stand-in services. */
public class LookupTest extends AppTest {

    /** Reported, stolen, blocked and lost in the stand-in's list. */
    private static final String STOLEN = "356938035643809";
    /** Approved only. */
    private static final String APPROVED = "490154203237518";
    /** In no list. */
    private static final String CLEAN = "353456789012347";

    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * The body text of the latest dialog, which after a finished lookup is its result dialog.
     */
    private static String result() {
        return message(ShadowDialog.getLatestDialog());
    }

    /** The newest history row, checked for its IMEI and country. */
    private static Cursor newestRow(String imei, int country) {
        // history() is newest first, so the first row is the lookup just made; a table with no
        // rows fails here, and callers close the cursor they get back.
        Cursor row = history();
        assertTrue(row.moveToFirst());
        assertEquals(imei, row.getString(row.getColumnIndex("imei")));
        assertEquals(country, row.getInt(row.getColumnIndex("country")));
        return row;
    }

    private static int flag(Cursor row, String column) {
        return row.getInt(row.getColumnIndex(column));
    }

    private void lookUpOn(int navItem, String imei) throws InterruptedException {
        // The app starts on its initial screen, and choose moves to the wanted country through the
        // drawer.
        launch();
        choose(navItem);
        type(R.id.imei_edit_text, imei);
        lookUp();
    }

    private void waitForCaptcha() throws InterruptedException {
        // The captcha loads in the background, and its image view becomes visible only once it has
        // loaded.
        waitFor(() -> visible(activity.findViewById(R.id.image_captcha)));
    }

    private void switchOnCaptcha() throws InterruptedException {
        ((CompoundButton) activity.findViewById(R.id.switch_ecuador)).setChecked(true);
        waitForCaptcha();
    }

    @Test
    public void globalLookupShowsReportedAndStoresCountry3() throws Exception {
        lookUpOn(R.id.nav_global, STOLEN);
        // The result title is the results string followed by the IMEI.
        assertEquals(activity.getString(R.string.results) + STOLEN, shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertEquals("Reportado: SI", result());
        try (Cursor row = newestRow(STOLEN, 3)) {
            assertEquals(1, flag(row, "reported"));
        }
    }

    @Test
    public void argentinaLookupStoresCountry4() throws Exception {
        lookUpOn(R.id.nav_argentina, STOLEN);
        assertEquals("Reportado: SI", result());
        try (Cursor row = newestRow(STOLEN, 4)) {
            assertEquals(1, flag(row, "reported"));
        }
    }

    @Test
    public void brasilLookupStoresCountry5() throws Exception {
        lookUpOn(R.id.nav_brasil, CLEAN);
        assertEquals("Reportado: NO", result());
        try (Cursor row = newestRow(CLEAN, 5)) {
            assertEquals(0, flag(row, "reported"));
        }
    }

    @Test
    public void mexicoLookupStoresCountry6() throws Exception {
        lookUpOn(R.id.nav_mexico, STOLEN);
        assertEquals("Reportado: SI", result());
        try (Cursor row = newestRow(STOLEN, 6)) {
            assertEquals(1, flag(row, "reported"));
        }
    }

    @Test
    public void peruLookupReadsFourStatesAndStoresCountry2() throws Exception {
        lookUpOn(R.id.nav_peru, STOLEN);
        assertEquals("Robado: SI\nBloqueado: SI\nPerdido: SI\nRecuperado: NO", result());
        try (Cursor row = newestRow(STOLEN, 2)) {
            assertEquals(1, flag(row, "stolen"));
            assertEquals(1, flag(row, "blocked"));
            assertEquals(1, flag(row, "lost"));
            assertEquals(0, flag(row, "recovered"));
        }
    }

    @Test
    public void ecuadorLookupWithoutCaptchaReadsTheHiddenFields() throws Exception {
        // With the switch off, no captcha is sent, and the answer is read from its hidden fields.
        lookUpOn(R.id.nav_ecuador, APPROVED);
        assertEquals("Robado: NO\nHomologado: SI", result());
        try (Cursor row = newestRow(APPROVED, 0)) {
            assertEquals(0, flag(row, "stolen"));
            assertEquals(1, flag(row, "approved"));
        }
    }

    @Test
    public void ecuadorLookupWithCaptchaPostsItAndLoadsANewOne() throws Exception {
        launch();
        choose(R.id.nav_ecuador);
        // The captcha field stays hidden until the switch is turned on.
        assertFalse(visible(activity.findViewById(R.id.captcha_text_input_layout)));
        switchOnCaptcha();
        assertTrue(visible(activity.findViewById(R.id.captcha_text_input_layout)));
        // The answer the services expect, so typing it gives a correct captcha.
        String captcha = services.lastCaptcha();

        type(R.id.imei_edit_text, STOLEN);
        type(R.id.captcha_edit_text, captcha);
        lookUp();
        assertEquals("Robado: SI\nHomologado: NO", result());
        try (Cursor row = newestRow(STOLEN, 0)) {
            assertEquals(1, flag(row, "stolen"));
            assertEquals(0, flag(row, "approved"));
        }
        // Each lookup is followed by a fresh captcha, so the services' last captcha changes.
        waitFor(() -> !captcha.equals(services.lastCaptcha()));
    }

    @Test
    public void wrongEcuadorCaptchaIsClearedWithAVibrationAndANewOne() throws Exception {
        launch();
        choose(R.id.nav_ecuador);
        switchOnCaptcha();
        String captcha = services.lastCaptcha();
        type(R.id.imei_edit_text, STOLEN);
        type(R.id.captcha_edit_text, "wrong");
        lookUp();

        // A wrong captcha clears the field, shows the error on the field and as a toast, vibrates
        // for 100 ms, loads a new captcha and stores nothing.
        assertEquals("", text(R.id.captcha_edit_text));
        assertEquals(activity.getString(R.string.captcha_incorrect), error(R.id.captcha_text_input_layout));
        assertEquals(activity.getString(R.string.captcha_incorrect), ShadowToast.getTextOfLatestToast());
        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        assertEquals(100, vibrator.getMilliseconds());
        waitFor(() -> !captcha.equals(services.lastCaptcha()));
        assertFalse(history().moveToFirst());
    }

    @Test
    public void emptyCaptchaShowsItsErrorAndSendsNothing() throws Exception {
        launch();
        choose(R.id.nav_ecuador);
        switchOnCaptcha();
        type(R.id.imei_edit_text, STOLEN);
        // tap instead of lookUp: no progress dialog opens, and lookUp would wait on a dialog that
        // is not there.
        tap(R.id.fab1);
        assertEquals(activity.getString(R.string.captcha_empty), error(R.id.captcha_text_input_layout));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void colombiaLookupPostsTheCaptchaAndReadsThreeStates() throws Exception {
        // Colombia always shows a captcha; tapping the image loads a different one.
        launchOn(MainActivity.COLOMBIA_FRAGMENT);
        assertEquals(activity.getString(R.string.imei_colombia), activity.getTitle());
        waitForCaptcha();
        String first = services.lastCaptcha();
        tap(R.id.image_captcha);
        waitForCaptcha();
        assertNotEquals(first, services.lastCaptcha());

        type(R.id.imei_edit_text, STOLEN);
        type(R.id.captcha_edit_text, services.lastCaptcha());
        lookUp();
        assertEquals("Robado: SI\nBloqueado: SI\nPerdido: SI", result());
        try (Cursor row = newestRow(STOLEN, 1)) {
            assertEquals(1, flag(row, "stolen"));
            assertEquals(1, flag(row, "blocked"));
            assertEquals(1, flag(row, "lost"));
        }
    }

    @Test
    public void wrongColombiaCaptchaIsClearedAndReloaded() throws Exception {
        launchOn(MainActivity.COLOMBIA_FRAGMENT);
        waitForCaptcha();
        String captcha = services.lastCaptcha();
        type(R.id.imei_edit_text, CLEAN);
        type(R.id.captcha_edit_text, "wrong");
        lookUp();
        assertEquals("", text(R.id.captcha_edit_text));
        assertEquals(activity.getString(R.string.captcha_incorrect), error(R.id.captcha_text_input_layout));
        waitFor(() -> !captcha.equals(services.lastCaptcha()));
        assertFalse(history().moveToFirst());
    }

    @Test
    public void captchaThatFailsToLoadComesBackFromTheRefreshIcon() throws Exception {
        // With the services stopped before launch, the first captcha load fails and the refresh
        // icon shows in its place.
        services.stop();
        launchOn(MainActivity.COLOMBIA_FRAGMENT);
        ImageView refresh = (ImageView) activity.findViewById(R.id.image_refresh);
        waitFor(() -> visible(refresh));
        assertEquals(activity.getString(R.string.error_loading_image), ShadowToast.getTextOfLatestToast());

        // The new instance is kept in the field so stopServices stops it after the test.
        services = LookupServices.start();
        tap(R.id.image_refresh);
        waitForCaptcha();
        assertFalse(visible(refresh));
    }

    @Test
    public void scannedImeiIsLookedUpOnTheCurrentScreen() throws Exception {
        launchOn(MainActivity.PERU_FRAGMENT);
        // fab4 starts the scanner; the started intent is read from the shadow and used to build
        // the scanner activity.
        tap(R.id.fab4);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimpleScannerActivity.class.getName(), scan.getComponent().getClassName());
        SimpleScannerActivity scanner = Robolectric.buildActivity(SimpleScannerActivity.class, scan).setup().get();

        // handleResult passes the text to MainActivity, which looks it up on the screen it shows,
        // here Peru; the scanner then finishes.
        scanner.handleResult(new Result(STOLEN, null, null, BarcodeFormat.CODE_128));
        assertTrue(scanner.isFinishing());
        // The progress dialog opened by the scanned lookup, taken before waiting for it to close.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals("Robado: SI\nBloqueado: SI\nPerdido: SI\nRecuperado: NO", result());
        newestRow(STOLEN, 2).close();
    }

    @Test
    public void shortImeiShowsTheFieldErrorAndSendsNothing() {
        launchOn(MainActivity.GLOBAL_FRAGMENT);
        // 14 digits, one short of 15: the error shows at once and nothing runs in the background,
        // so no waiting is needed.
        type(R.id.imei_edit_text, "35693803564380");
        activity.findViewById(R.id.fab1).performClick();
        assertEquals(activity.getString(R.string.imei_input_error), error(R.id.imei_text_input_layout));
        // An animation is attached to the field along with the error.
        assertNotNull(activity.findViewById(R.id.imei_edit_text).getAnimation());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withNoServiceEachScreenShowsAConnectionErrorAndStoresNothing() throws Exception {
        // Stopped before launch, so every lookup on the six screens fails with the connection
        // toast and nothing is stored.
        services.stop();
        launch();
        for (int screen : new int[]{R.id.nav_global, R.id.nav_argentina, R.id.nav_brasil, R.id.nav_mexico,
                R.id.nav_peru, R.id.nav_ecuador}) {
            ShadowToast.reset();
            choose(screen);
            type(R.id.imei_edit_text, STOLEN);
            lookUp();
            assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(history().moveToFirst());

        ((CompoundButton) activity.findViewById(R.id.switch_ecuador)).setChecked(true);
        // Turning the Ecuador switch on with no service fails the captcha load and shows the
        // refresh icon.
        waitFor(() -> visible(activity.findViewById(R.id.image_refresh)));
        assertEquals(activity.getString(R.string.error_loading_image), ShadowToast.getTextOfLatestToast());
    }

    /** Runs the queued background work, and what its results start, to the end. */
    private static void runBackground(List<Runnable> queued) {
        // Runs queued tasks in order and idles after each, so the results they post run before the
        // next task; tasks queued along the way run in the same loop.
        while (!queued.isEmpty()) {
            queued.remove(0).run();
            idle();
        }
    }

    /** Starts a lookup, turns the screen so the activity is made anew, then lets the lookup end. */
    private void lookUpAcrossRecreation(List<Runnable> queued) {
        // tap, not lookUp: the lookup only queues its task, so there is nothing to wait for yet.
        tap(R.id.fab1);
        Dialog progress = ShadowDialog.getLatestDialog();
        // recreate destroys this activity and builds a new one; the old progress dialog must be
        // closed before the queued lookup delivers its result.
        activity = controller.recreate().get();
        assertFalse(progress.isShowing());
        runBackground(queued);
    }

    @Test
    public void lookupEndingAfterTheScreenTurnedLeavesNoDialogAndDoesNotCrash() {
        List<Runnable> queued = new ArrayList<>();
        // Background tasks go into the list instead of running, so no lookup can end before the
        // screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        launch();
        for (int screen : new int[]{R.id.nav_global, R.id.nav_argentina, R.id.nav_brasil, R.id.nav_mexico,
                R.id.nav_peru, R.id.nav_ecuador}) {
            choose(screen);
            type(R.id.imei_edit_text, STOLEN);
            lookUpAcrossRecreation(queued);
        }

        // The new activity queues its captcha load; running it first shows the image before the
        // wrong-captcha lookup starts.
        launchOn(MainActivity.COLOMBIA_FRAGMENT);
        runBackground(queued);
        type(R.id.imei_edit_text, STOLEN);
        type(R.id.captcha_edit_text, "wrong");
        lookUpAcrossRecreation(queued);
        // After the wrong captcha's result reaches an activity that is gone, the recreated screen
        // still ends with a captcha image shown.
        assertTrue(visible(activity.findViewById(R.id.image_captcha)));
    }

    @Test
    public void eraseEmptiesTheFieldOnEachScreen() {
        launch();
        for (int screen : new int[]{R.id.nav_global, R.id.nav_argentina, R.id.nav_brasil, R.id.nav_mexico,
                R.id.nav_peru, R.id.nav_ecuador}) {
            choose(screen);
            type(R.id.imei_edit_text, STOLEN);
            // fab2 empties the IMEI field on every screen, Colombia included.
            tap(R.id.fab2);
            assertEquals("", text(R.id.imei_edit_text));
        }
        launchOn(MainActivity.COLOMBIA_FRAGMENT);
        type(R.id.imei_edit_text, STOLEN);
        tap(R.id.fab2);
        assertEquals("", text(R.id.imei_edit_text));
    }

    @Test
    public void myImeiIsLookedUpOrOnlyFilledInBehindACaptcha() throws Exception {
        // The device id set on the shadow TelephonyManager is what fab3 fills in.
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(STOLEN);
        launchOn(MainActivity.COLOMBIA_FRAGMENT);
        // Behind a captcha, fab3 only fills the field and opens no dialog, since the captcha has
        // to be typed first.
        tap(R.id.fab3);
        assertEquals(STOLEN, text(R.id.imei_edit_text));
        assertNull(ShadowDialog.getLatestDialog());

        choose(R.id.nav_global);
        // On Global, fab3 fills the field and looks the IMEI up at once.
        lookUpWith(R.id.fab3);
        assertEquals(STOLEN, text(R.id.imei_edit_text));
        assertEquals("Reportado: SI", result());
        newestRow(STOLEN, 3).close();
    }
}
