/*
 * Checks the game's dialog calls through Robolectric's shadows: the progress dialog is shown at
 * most once and can be hidden again, a message dialog gets an OK button, and the code-entry dialog
 * passes upper-cased text to the native half only on OK. Each call is followed by settle or
 * settleFor so the main looper runs the queued UI work before the dialog is read.
 */
package com.calririx.magneticjigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DialogsTest extends AppTestCase {

    @Test
    public void progressDialogShowsOnceAndHides() {
        // Two calls before the looper has run must still produce a single dialog, as the count of
        // shown dialogs checks below.
        GravityPuzzle.ShowProgressDialog();
        GravityPuzzle.ShowProgressDialog();
        settle(() -> GravityPuzzle.progress != null);
        ProgressDialog shown = GravityPuzzle.progress;
        assertTrue(shown.isShowing());

        // A call while the dialog is already showing must reuse it: the same object stays in
        // progress and the shadow records exactly one shown dialog.
        GravityPuzzle.ShowProgressDialog();
        settleFor(0);
        assertSame(shown, GravityPuzzle.progress);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Hiding both dismisses the dialog and clears progress back to null.
        GravityPuzzle.HideProgressDialog();
        settleFor(0);
        assertFalse(shown.isShowing());
        assertNull(GravityPuzzle.progress);
    }

    @Test
    public void messageShowsWithOk() {
        GravityPuzzle.ShowDialog("Puzzle saved");
        settleFor(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Puzzle saved", ((TextView) shadowOf(dialog).getView()).getText().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    /**
     * Opens the code dialog, checks its title and types into its EditText view; the caller picks
     * which button to press.
     */
    private AlertDialog enterCode(String typed) {
        GravityPuzzle.ShowEnterCodeDialog("Enter code");
        settleFor(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter code", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(typed);
        return dialog;
    }

    @Test
    public void enteredCodeGoesUpperCasedOnOkAndNowhereOnCancel() {
        // Cancel goes first with a different code, so the single EnterCodeParse line at the end
        // shows that Cancel sent nothing.
        enterCode("zz9").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        enterCode("ab12c").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click runs on the UI thread, which queues the code for the GL thread.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // After that one task the line must not have arrived yet; only awaitNative's further
        // looping delivers it.
        assertFalse(nativeLines().contains("EnterCodeParse AB12C"));
        awaitNative("EnterCodeParse AB12C");
        assertEquals(1, nativeLines().stream().filter(l -> l.startsWith("EnterCodeParse")).count());
    }
}
