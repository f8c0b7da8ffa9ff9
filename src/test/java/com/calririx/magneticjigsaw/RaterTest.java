/*
 * Checks the rating prompt driven by AppiraterSignificantEvent: after EVENTS_UNTIL_PROMPT events
 * the game shows its own dialog with texts from SetRaterStrings or, without texts, sends
 * ShowRaterDialogNative to the native half. Rating opens the Google Play or Amazon store page,
 * Later restarts the count and Never stops further prompts.
 */
package com.calririx.magneticjigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.sbstrm.appirater.Appirater;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RaterTest extends AppTestCase {

    private static void events(int count) {
        for (int i = 0; i < count; i++) {
            GravityPuzzle.AppiraterSignificantEvent();
        }
        // settleFor(0) still idles the main looper once, so any dialog queued by the events is
        // shown before the checks.
        settleFor(0);
    }

    private static int gamePrompts() {
        return Collections.frequency(nativeLines(), "ShowRaterDialogNative");
    }

    private Intent rateThroughThePrompt() {
        GravityPuzzle.SetRaterStrings("Enjoying the puzzles?", "Rate it", "Later", "No, thanks");
        // One event short of the threshold must show nothing.
        events(Appirater.EVENTS_UNTIL_PROMPT - 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        events(1);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enjoying the puzzles?", shadowOf(prompt).getMessage().toString());
        assertEquals("Later", prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("No, thanks", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Pressing the rate button must start a view intent for the store page, whose URI the
        // callers check.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settleFor(0);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        return store;
    }

    @Test
    public void promptWithTheGamesTextsRatesOnGooglePlay() {
        assertEquals("market://details?id=com.calririx.magneticjigsaw", rateThroughThePrompt().getDataString());
    }

    @Test
    public void amazonVersionRatesOnAmazon() {
        GravityPuzzle.amazonVersion = true;
        assertEquals("amzn://apps/android?p=com.calririx.magneticjigsaw", rateThroughThePrompt().getDataString());
    }

    @Test
    public void withoutTextsTheGamePromptsAndLaterDelaysWhileNeverStops() {
        events(Appirater.EVENTS_UNTIL_PROMPT);
        assertEquals(1, gamePrompts());

        GravityPuzzle.AppiraterLaterClicked();
        // After Later the count starts over: EVENTS_UNTIL_PROMPT - 1 events add no prompt and one
        // more gives the second.
        events(Appirater.EVENTS_UNTIL_PROMPT - 1);
        assertEquals(1, gamePrompts());
        events(1);
        assertEquals(2, gamePrompts());

        GravityPuzzle.AppiraterNeverClicked();
        // After Never, even twice the threshold brings no further prompt.
        events(2 * Appirater.EVENTS_UNTIL_PROMPT);
        assertEquals(2, gamePrompts());
    }
}
