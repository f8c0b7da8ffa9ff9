package com.calririx.magneticjigsaw;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, run by the README's start command (the default test run leaves it out):
 * launches GravityPuzzle as Android does, lets its start-up work finish, and prints the app's log,
 * the native half's lines included.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(GravityPuzzle.class).setup();
        AppTestCase.settle(() -> AppTestCase.nativeLines().stream().anyMatch(l -> l.startsWith("SetAdvId"))
                && AppTestCase.nativeLines().stream().anyMatch(l -> l.startsWith("SetPushToken")));
    }
}
