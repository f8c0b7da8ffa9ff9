/*
 * Follows a local notification from RegisterLocalNotification to the alarm it schedules, the
 * notification that alarm posts and the intent that notification opens. A second registration must
 * replace the posted content, and CancelAllNotifications must clear both the notifications and the
 * pending alarm.
 */
package com.calririx.magneticjigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationTest extends AppTestCase {

    @Test
    public void alarmPostsTheNotificationThatOpensTheGameAndCancelClearsIt() {
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        long now = System.currentTimeMillis();
        // The first argument is read as seconds: the alarm is expected at now plus 60000 ms.
        GravityPuzzle.RegisterLocalNotification(60, "Your puzzle waits", "{\"pack\":3}", 2);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Five seconds of slack, since now is taken before the call.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - (now + 60000)) < 5000);

        shadowOf(am).fireAlarm(alarm);
        settle(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Your puzzle waits", shadowOf(notification).getContentText().toString());
        assertEquals(activity.getString(R.string.app_title), shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GravityPuzzle.class.getName(), open.getComponent().getClassName());
        // The payload travels unchanged in the calririxPushData extra of the intent that opens
        // GravityPuzzle.
        assertEquals("{\"pack\":3}", open.getStringExtra("calririxPushData"));

        GravityPuzzle.RegisterLocalNotification(60, "Pack 4 is ready", "{\"pack\":4}", 3);
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        // Waits until the first posted notification is a different object; the payload check then
        // shows it carries the new registration's data.
        settle(() -> shadowOf(nm).getAllNotifications().get(0) != notification);
        open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("{\"pack\":4}", open.getStringExtra("calririxPushData"));

        GravityPuzzle.CancelAllNotifications();
        // Checked straight after the call with no looping, so the cancel must take effect
        // synchronously.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertNull(shadowOf(am).peekNextScheduledAlarm());
    }
}
