/*
 * Drives the counted-lookup cycle through MainActivity and reads two shared preferences it keeps:
 * the lookup counter stored under saved_one_successful_request and the rateShowed value. Each
 * activity test launches on the Global screen and repeats lookUpAndAccept. After each round it
 * checks the counter, whether the interstitial ad is loading, the toasts, and which dialog is
 * shown last. ratePrompt seeds both preferences so that a single lookup brings up the rate dialog,
 * and the three button tests read how rateShowed changes. The last test calls AuxiliarSavedRequest
 * directly to pin down where the counter wraps.
 */
package com.tallefen.verificarimei;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.tallefen.verificarimei.Auxiliars.AuxiliarSavedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The counted lookups, the ad and the rate prompt. */
public class AdCycleTest extends AppTest {

    private static SharedPreferences counter() {
        // The file name comes from a string resource, so the tests read the same preferences the
        // app writes without repeating the name here.
        return context().getSharedPreferences(context().getString(R.string.KEY_TIMES_REQUEST), Context.MODE_PRIVATE);
    }

    private static int count() {
        // The -1 default keeps a counter that was never written apart from one that has wrapped
        // back to 0.
        return counter().getInt(context().getString(R.string.saved_one_successful_request), -1);
    }

    private static int rateShowed() {
        // 0 is read when unset; the tests expect 1 once the prompt is armed and -1 once it is
        // turned off for good.
        return context().getSharedPreferences("rateShowed", Context.MODE_PRIVATE).getInt("value", 0);
    }

    /** A lookup of a clean IMEI on the Global screen, whose result dialog is then accepted. */
    private Dialog lookUpAndAccept() throws InterruptedException {
        // A 15-digit IMEI that the services hold in no list, so every round gives the same plain
        // result dialog.
        type(R.id.imei_edit_text, "353456789012347");
        // Cleared so that a toast read after this call belongs to this lookup alone.
        ShadowToast.reset();
        lookUp();
        // Kept before accepting, because callers compare it with ShadowDialog.getLatestDialog to
        // tell whether another dialog opened after the result.
        Dialog result = MainActivity.alertDialog;
        assertTrue(result.isShowing());
        MainActivity.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the work the click started, such as counting, ad loading and the rate prompt,
        // before the caller reads its effects.
        idle();
        return result;
    }

    @Test
    public void threeLookupsMakeACycleAndTheSecondCycleAsksForARating() throws Exception {
        launchOn(MainActivity.GLOBAL_FRAGMENT);
        // No ad load is running before the first lookup; the first counted lookup is expected to
        // start one.
        assertFalse(MainActivity.mInterstitialAd.isLoading());

        lookUpAndAccept();
        assertEquals(1, count());
        assertTrue(MainActivity.mInterstitialAd.isLoading());
        // No toast after the first lookup: the ad toasts belong only to the lookup that closes a
        // cycle.
        assertNull(ShadowToast.getTextOfLatestToast());

        lookUpAndAccept();
        assertEquals(2, count());
        // The second lookup of the first cycle arms the prompt by setting rateShowed to 1 without
        // showing it.
        assertEquals(1, rateShowed());

        Dialog third = lookUpAndAccept();
        // The third lookup closes the cycle: the loading toast is shown, the ad error toast comes
        // last, and the counter is back at 0.
        assertEquals(activity.getString(R.string.loading_ad_error), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.loading_ad)));
        assertEquals(0, count());
        // No prompt over the third result, since the prompt waits for a later cycle.
        assertSame(third, ShadowDialog.getLatestDialog());

        lookUpAndAccept();
        // The fourth and fifth lookups count 1 and 2 in the second cycle; with rateShowed at 1,
        // the fifth opens the rate dialog on top of its result.
        Dialog fifth = lookUpAndAccept();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate != fifth && rate.isShowing());
        assertEquals(activity.getString(R.string.message_rate_app), message(rate));
    }

    /** Starts where the rate prompt is armed: one lookup counted in a later cycle. */
    private AlertDialog ratePrompt() throws InterruptedException {
        // commit writes synchronously, so both values are stored before the activity reads them
        // during launch.
        context().getSharedPreferences("rateShowed", Context.MODE_PRIVATE).edit().putInt("value", 1).commit();
        // Counter 1 with the prompt armed means the next lookup reaches 2, the same point where
        // the first test saw the prompt in its second cycle.
        counter().edit().putInt(context().getString(R.string.saved_one_successful_request), 1).commit();
        launchOn(MainActivity.GLOBAL_FRAGMENT);
        lookUpAndAccept();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void ratingOpensTheStoreAndNeverAsksAgain() throws Exception {
        // The positive button rates the app: the test expects a VIEW intent, a thanks toast, and
        // rateShowed set to -1.
        ratePrompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.thanks_for_your_support), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, rateShowed());
    }

    @Test
    public void dontRemindAgainTurnsThePromptOff() throws Exception {
        ratePrompt().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(-1, rateShowed());
        // Turning the prompt off starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterKeepsThePromptForTheNextCycle() throws Exception {
        ratePrompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, rateShowed());
        Dialog next = lookUpAndAccept();
        // After Later the counter stands at 2, so this lookup is the third of the cycle and wraps
        // the counter; no prompt appears over its result.
        assertSame(next, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theCounterGoesBackToZeroOnItsFourthCall() {
        AuxiliarSavedRequest request = new AuxiliarSavedRequest(context());
        // Starting from unset (-1), each call adds one until 3, the fourth call wraps to 0 and the
        // fifth begins again at 1.
        int[] expected = {1, 2, 3, 0, 1};
        for (int value : expected) {
            request.saveRequestSuccessfull();
            assertEquals(value, count());
        }
    }
}
