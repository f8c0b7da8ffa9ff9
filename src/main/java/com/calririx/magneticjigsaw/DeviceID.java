package com.calririx.magneticjigsaw;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id for this install of the app: a random UUID made on the first call and kept in the app's
 * preferences, so every later call and every later start returns the same id.
 */
public class DeviceID {

    private static final String PREFS_NAME = "device_id";
    private static final String KEY_ID = "id";

    public static synchronized String getID() {
        SharedPreferences prefs = GravityPuzzle.me.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }
}
