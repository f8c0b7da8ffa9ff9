/*
 * Checks what start-up hands the native half, and that the uid and version stay the same across
 * calls and across a second activity start.
 */
package com.calririx.magneticjigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

    @Test
    public void startHandsTheAdIdAndPushTokenToTheNativeHalf() {
        // Waits until both ids are non-empty, then expects each to be sent as a SetAdvId or
        // SetPushToken line.
        settle(() -> !GravityPuzzle.GetAdvId().isEmpty() && !GravityPuzzle.GetPushToken().isEmpty());
        awaitNative("SetAdvId " + GravityPuzzle.GetAdvId());
        awaitNative("SetPushToken " + GravityPuzzle.GetPushToken());
    }

    @Test
    public void deviceFactsStayTheSameAcrossStarts() {
        String uid = GravityPuzzle.GetUid();
        assertFalse(uid.isEmpty());
        assertEquals(uid, GravityPuzzle.GetUid());
        assertEquals("1.0", GravityPuzzle.GetVersion());

        // A fresh activity start must return the same uid, so it outlives the activity.
        Robolectric.buildActivity(GravityPuzzle.class).setup();
        assertEquals(uid, GravityPuzzle.GetUid());
        assertTrue(GravityPuzzle.GetOsString().startsWith(android.os.Build.VERSION.RELEASE));
    }
}
