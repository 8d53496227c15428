/*
 * Base for the activity tests: a LookupServices instance is started before each test and stopped
 * after it, and in between MainActivity is driven under Robolectric. launchOn writes the
 * preferences the activity reads at start, so it opens straight on a given screen, and launch
 * builds it through setup. Lookups run off the main thread, so lookUp clicks a button, takes the
 * progress dialog that the click opened and polls with waitFor until it closes. idle and
 * settleDrawer only run what is queued on the main looper. The remaining helpers read views,
 * dialogs and the history provider.
 */
package com.tallefen.verificarimei;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;

import com.tallefen.verificarimei.Data.ImeiContract;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import services.LookupServices;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs MainActivity as a user would, against the stand-in lookup services.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * LookupTest swaps in a new instance after stopping this one, so stopServices stops whichever
     * instance is current when the test ends.
     */
    protected LookupServices services;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServices() throws Exception {
        services = LookupServices.start();
        // The static field outlives each test in the same JVM, so it is set to false before every
        // test; setAccessible allows the write whatever its access, and null is the receiver for a
        // static field.
        java.lang.reflect.Field rate = MainActivity.class.getDeclaredField("showRateMessage");
        rate.setAccessible(true);
        rate.setBoolean(null, false);
    }

    @After
    public void stopServices() {
        services.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app on a screen it restores, as after three visits. */
    protected MainActivity launchOn(int page) {
        // Both values are committed before the activity is built, because it reads them during
        // setup.
        context().getSharedPreferences("animation", Context.MODE_PRIVATE).edit()
                .putInt("animation_count", 3).commit();
        context().getSharedPreferences("lastDrawerOpened", Context.MODE_PRIVATE).edit()
                .putInt("fragment", page).commit();
        return launch();
    }

    protected MainActivity launch() {
        // setup takes the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the work that creation posted to the main looper, such as fragment transactions,
        // before the caller looks at views.
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds, as background work ends. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds of 25 ms, about 15 seconds. The real sleep gives background threads
        // time, and idleFor runs whatever they posted back to the main looper.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        // Checks once more after the loop, so a condition still false after the last round fails
        // with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected void settleDrawer() {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // 40 rounds of 50 ms; computeScroll steps the drawer's settling motion, and idleFor
        // advances the clock it runs on.
        for (int i = 0; i < 40; i++) {
            drawer.computeScroll();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    protected void choose(int navItem) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // Runs the item's action as a tap on it would, then lets the drawer finish moving so its
        // views no longer overlap the screen.
        nav.getMenu().performIdentifierAction(navItem, 0);
        idle();
        settleDrawer();
    }

    protected void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected CharSequence error(int layout) {
        // Returns the error text of the TextInputLayout, or null when no error is set.
        return ((android.support.design.widget.TextInputLayout) activity.findViewById(layout)).getError();
    }

    /** Taps fab1 and waits until the lookup's progress dialog closes. */
    protected void lookUp() throws InterruptedException {
        lookUpWith(R.id.fab1);
    }

    protected void lookUpWith(int fab) throws InterruptedException {
        activity.findViewById(fab).performClick();
        // Taken right after the click, while the progress dialog is still the latest; the result
        // dialog that opens later cannot hide whether this one closed.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    protected static String message(Dialog dialog) {
        // Reads the body text of an AlertDialog from the platform's message view.
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static Cursor history() {
        // Rows come newest first by _id; the caller should close the cursor.
        return context().getContentResolver().query(ImeiContract.ImeiEntry.CONTENT_URI, null, null, null, "_id DESC");
    }

    protected static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
