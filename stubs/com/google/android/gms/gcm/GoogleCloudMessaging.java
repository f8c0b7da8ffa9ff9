// Stand-in for Google Play services' GoogleCloudMessaging: registration hands out a random token,
// made once for the instance, for this app and its sender ids.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final String packageName;
    private String token;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (token == null) {
            token = packageName + ":" + UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
