/*
 * Checks how a pause is reported to the native half depending on whose task is on top: another app
 * gives one NativeRealPause and then NativeRealForeground on resume, while a pause with the game
 * itself on top sends neither.
 */
package com.calririx.magneticjigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.Collections;

import org.junit.Test;

public class PauseTest extends AppTestCase {

    /**
     * Sets the running-task list the game reads through ActivityManager so that its top activity
     * belongs to the given package.
     */
    private void topTask(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        ActivityManager am = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    @Test
    public void anotherAppOnTopIsOneRealPauseThenAForeground() {
        topTask("com.example.other");
        controller.pause();
        // Looping for 2.5 s gives the pause report time to arrive; exactly one NativeRealPause
        // must result.
        settleFor(2500);
        assertEquals(1, Collections.frequency(nativeLines(), "NativeRealPause"));

        controller.resume();
        awaitNative("NativeRealForeground");
    }

    @Test
    public void aPauseThatNeverLeftTheAppSendsNothing() {
        topTask(activity.getPackageName());
        controller.pause();
        // Resumes after 1.5 s with the game on top; neither line may appear afterwards.
        settleFor(1500);
        controller.resume();
        settleFor(100);
        assertTrue(Collections.disjoint(nativeLines(), java.util.Arrays.asList("NativeRealPause", "NativeRealForeground")));
    }
}
