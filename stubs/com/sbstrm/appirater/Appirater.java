// A small working replacement for the Appirater rating prompt, written from the game's calls. It
// counts significant events in SharedPreferences and, once enough have happened, asks for a rating:
// with the game's texts in its own dialog, otherwise through the game's prompt.
package com.sbstrm.appirater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.calririx.magneticjigsaw.GravityPuzzle;

public class Appirater {

    public static final int EVENTS_UNTIL_PROMPT = 5;

    private static final String PREFS_NAME = "appirater";
    private static final String KEY_EVENTS = "events";
    private static final String KEY_RATED = "rated";
    private static final String KEY_DECLINED = "declined";

    public static boolean amazonVersion = false;
    public static boolean yandexVersion = false;

    public static String localeText = null;
    public static String localeOk = null;
    public static String localeLater = null;
    public static String localeNever = null;

    public static void userDidSignificantEvent(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_RATED, false) || prefs.getBoolean(KEY_DECLINED, false)) {
            return;
        }
        int events = prefs.getInt(KEY_EVENTS, 0) + 1;
        prefs.edit().putInt(KEY_EVENTS, events).commit();
        // Asks as soon as the count reaches the threshold, with no wait in days since first
        // launch, which the Appirater library also requires before prompting.
        if (events >= EVENTS_UNTIL_PROMPT) {
            showPrompt(context);
        }
    }

    public static void RateClicked(Context context) {
        prefs(context).edit().putBoolean(KEY_RATED, true).commit();
        String packageName = context.getPackageName();
        String address = amazonVersion
                ? "amzn://apps/android?p=" + packageName
                : "market://details?id=" + packageName;
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
    }

    public static void LaterClicked(Context context) {
        prefs(context).edit().putInt(KEY_EVENTS, 0).commit();
    }

    public static void NeverClicked(Context context) {
        prefs(context).edit().putBoolean(KEY_DECLINED, true).commit();
    }

    private static void showPrompt(final Context context) {
        if (localeText == null) {
            GravityPuzzle.me.ShowRaterDialog();
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(localeText)
                .setPositiveButton(localeOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RateClicked(context);
                    }
                })
                .setNeutralButton(localeLater, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LaterClicked(context);
                    }
                })
                .setNegativeButton(localeNever, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NeverClicked(context);
                    }
                })
                .show();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
