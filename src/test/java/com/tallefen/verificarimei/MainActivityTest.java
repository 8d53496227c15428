/*
 * Robolectric tests of MainActivity that launch it through the AppTest helpers, act on the
 * navigation drawer, and then check several things: the fragment in the content frame, the title,
 * the two floating buttons, the intro image, and the ints the app wrote to two preference files.
 * One file holds the constant of the screen chosen last. The other holds a counter that each
 * launch or drawer choice moves. The tests expect that counter, together with the saved screen, to
 * decide whether a launch shows the intro with the drawer open or restores a country screen.
 */
package com.tallefen.verificarimei;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.tallefen.verificarimei.Fragments.ArgentinaFragment;
import com.tallefen.verificarimei.Fragments.BrasilFragment;
import com.tallefen.verificarimei.Fragments.EcuadorFragment;
import com.tallefen.verificarimei.Fragments.GlobalFragment;
import com.tallefen.verificarimei.Fragments.InitialFragment;
import com.tallefen.verificarimei.Fragments.MexicoFragment;
import com.tallefen.verificarimei.Fragments.PeruFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the drawer's screens and its extras. */
public class MainActivityTest extends AppTest {

    /**
     * The share and rate actions must carry exactly this address: as the shared text inside the
     * chooser, and as the data of the VIEW intent.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.tallefen.verificarimei";

    /**
     * findFragmentById gives null when nothing sits in the frame, so instanceof checks then just
     * fail, while the getClass comparison in the drawer test would throw.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flcontent);
    }

    /**
     * GravityCompat.START follows the layout direction, so this finds the navigation drawer on
     * either side.
     */
    private boolean drawerOpen() {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    /**
     * A default of -1 marks a key the app never wrote, so a missing save fails the equality checks
     * instead of matching a real value.
     */
    private static int saved(String file, String key) {
        return context().getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, -1);
    }

    @Test
    public void firstStartShowsTheIntroOverTheInitialScreenWithTheDrawerOpen() {
        launch();
        settleDrawer();
        assertTrue(screen() instanceof InitialFragment);
        assertTrue(visible(activity.findViewById(R.id.initial_image_animated)));
        assertTrue(drawerOpen());
        // The first screen is the intro, so neither floating button may show yet.
        assertFalse(visible(MainActivity.fabMenu));
        assertFalse(visible(MainActivity.fabHistory));
    }

    @Test
    public void laterStartsRestoreTheLastScreenAndGlobalForAnUnknownOne() {
        // The saved screen is Peru's, so the app must skip the intro and show that fragment with
        // its title and the drawer closed.
        launchOn(MainActivity.PERU_FRAGMENT);
        assertTrue(screen() instanceof PeruFragment);
        assertEquals(activity.getString(R.string.imei_peru), activity.getTitle());
        assertFalse(visible(activity.findViewById(R.id.initial_image_animated)));
        assertFalse(drawerOpen());
        // A single launch from this state must leave the counter at exactly 3.
        assertEquals(3, saved("animation", "animation_count"));

        // The test treats 42 as a screen no constant names; the app must fall back to
        // GlobalFragment and the global title.
        launchOn(42);
        assertTrue(screen() instanceof GlobalFragment);
        assertEquals(activity.getString(R.string.imei_global), activity.getTitle());
    }

    @Test
    public void eachDrawerScreenShowsItsTitleAndButtonsAndIsSaved() {
        launch();
        // Each row holds a menu item id, the fragment class expected, the title string id, and the
        // constant expected in lastDrawerOpened.
        Object[][] screens = {
                {R.id.nav_global, GlobalFragment.class, R.string.imei_global, MainActivity.GLOBAL_FRAGMENT},
                {R.id.nav_argentina, ArgentinaFragment.class, R.string.imei_argentina, MainActivity.ARGENTINA_FRAGMENT},
                {R.id.nav_brasil, BrasilFragment.class, R.string.imei_brasil, MainActivity.BRASIL_FRAGMENT},
                {R.id.nav_ecuador, EcuadorFragment.class, R.string.imei_ecuador, MainActivity.ECUADOR_FRAGMENT},
                {R.id.nav_mexico, MexicoFragment.class, R.string.imei_mexico, MainActivity.MEXICO_FRAGMENT},
                {R.id.nav_peru, PeruFragment.class, R.string.imei_peru, MainActivity.PERU_FRAGMENT},
        };
        // This mirrors animation_count, which must rise by one per choice: 1 after Global, 6 after
        // Peru.
        int count = 0;
        for (Object[] screen : screens) {
            // The rows are Object arrays holding boxed ints, so each field is cast back before
            // use.
            choose((Integer) screen[0]);
            count++;
            // Exact class equality, unlike instanceof, would reject a subclass of the expected
            // fragment.
            assertEquals(screen[1], screen().getClass());
            assertEquals(activity.getString((Integer) screen[2]), activity.getTitle());
            // Every country screen shows the menu button and keeps the history button hidden.
            assertTrue(visible(MainActivity.fabMenu));
            assertFalse(visible(MainActivity.fabHistory));
            assertFalse(visible(activity.findViewById(R.id.initial_image_animated)));
            assertFalse(drawerOpen());
            assertEquals(screen[3], saved("lastDrawerOpened", "fragment"));
            assertEquals(count, saved("animation", "animation_count"));
        }

        // Counted three times or more, the next start skips the intro for the last screen.
        launch();
        // After six choices the counter reads 6 and Peru was chosen last, so the relaunch lands on
        // Peru.
        assertTrue(screen() instanceof PeruFragment);
        assertFalse(drawerOpen());
    }

    @Test
    public void drawerSharesRatesHelpsAndBackClosesItFirst() {
        launch();
        settleDrawer();

        choose(R.id.nav_share);
        // getNextStartedActivity removes the intent it returns, so each drawer action is read in
        // turn. Sharing wraps its intent in a chooser under EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(STORE, share.getStringExtra(Intent.EXTRA_TEXT));

        choose(R.id.nav_rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(STORE, rate.getDataString());

        choose(R.id.nav_help);
        // Help opens a dialog, and the dialog's text must be the help_message string.
        assertEquals(activity.getString(R.string.help_message), message(ShadowDialog.getLatestDialog()));

        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        settleDrawer();
        // With the drawer open, the first back press only closes it and leaves the activity
        // running; the second one finishes it.
        activity.onBackPressed();
        settleDrawer();
        assertFalse(drawerOpen());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
