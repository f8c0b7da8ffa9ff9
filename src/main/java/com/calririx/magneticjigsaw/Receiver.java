/*
 * Turns a broadcast into a status-bar notification showing the "TEXT" extra; tapping it opens
 * GravityPuzzle, carrying the optional "DATA" extra as "calririxPushData".
 */
package com.calririx.magneticjigsaw;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class Receiver extends BroadcastReceiver {

    @Override public void onReceive(Context ctx, Intent intent)  {
        Log.d("BroadcastReceiver", "onReceive 1");

        // getExtras is dereferenced directly, so the broadcast is expected to carry extras.
        String message=intent.getExtras().getString("TEXT");
        Log.d("BroadcastReceiver", "onReceive 2");

        String dataStr = "";
        Log.d("BroadcastReceiver", "onReceive 3");

        if(intent.getExtras().getString("DATA") != null)
        {
            dataStr = intent.getExtras().getString("DATA");
            Log.d("BroadcastReceiver", "onReceive 4" + dataStr);
        }
        Log.d("BroadcastReceiver", "onReceive 5");

        Intent customIntent = new Intent(ctx, GravityPuzzle.class);

        // The comparison is by reference, so only the literal assigned above skips the extra.
        if(dataStr != "")
            customIntent.putExtra("calririxPushData", dataStr);

        Log.d("BroadcastReceiver", "onReceive 6");

        NotificationManager mNM = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras with the latest data.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx.getApplicationContext(), 0, customIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.d("BroadcastReceiver", "onReceive 7");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        Log.d("BroadcastReceiver", "onReceive 8");

        Notification notification = builder.setContentIntent(contentIntent)
                .setSmallIcon(R.mipmap.ic_launcher).setTicker("Magnetic Jigsaw").setWhen(System.currentTimeMillis())
                .setAutoCancel(true).setContentTitle("Magnetic Jigsaw").setContentText(message).build();
        Log.d("BroadcastReceiver", "onReceive 9");

        // A fixed notification id means each new notification replaces the previous one instead of
        // stacking.
        mNM.notify(R.string.app_title, notification);
        Log.d("BroadcastReceiver", "onReceive 10");

    }

} // end class
