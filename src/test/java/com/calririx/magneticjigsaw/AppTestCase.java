package com.calririx.magneticjigsaw;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.AccessToken;
import com.sbstrm.appirater.Appirater;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Android does, and reads what reaches the native half. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected ActivityController<GravityPuzzle> controller;
    protected GravityPuzzle activity;

    @Before
    public void startApp() {
        // The app's statics outlive a test in Robolectric's sandbox; a process starts with these.
        GravityPuzzle.progress = null;
        GravityPuzzle.amazonVersion = false;
        Appirater.amazonVersion = false;
        Appirater.localeText = null;
        IAPWrapper.IABHelper = null;
        IAPWrapper.checkServers = null;
        IAPWrapper.iapItems = null;
        IAPWrapper.allInventory = null;
        IAPWrapper.isIABHelperSetup = false;
        AccessToken.setCurrentAccessToken(null);
        controller = Robolectric.buildActivity(GravityPuzzle.class).setup();
        activity = controller.get();
    }

    /** Runs the main looper, where the GL thread's work runs too, until done holds. */
    public static void settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        fail("Timed out; the native half heard " + nativeLines());
    }

    /** Runs the main looper for a while, for checks that something does not happen. */
    public static void settleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void awaitNative(String line) {
        settle(() -> nativeLines().contains(line));
    }

    public static List<String> nativeLines() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("native")) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
