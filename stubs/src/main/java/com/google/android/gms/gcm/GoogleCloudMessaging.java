// Stand-in for the Google Play services class com.google.android.gms.gcm.GoogleCloudMessaging: called members only.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

/**
 * Registration completes at once, with a token built from the application package and the sender
 * ids it was given. Nothing is sent over the network.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    /**
     * Play services asks the GCM server for a registration id; here the id is computed, so package
     * a.b with senders "1" and "2" gives "gcm:a.b:1,2".
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        StringBuilder token = new StringBuilder("gcm:");
        token.append(context.getPackageName()).append(':');
        for (int i = 0; i < senderIds.length; i++) {
            if (senderIds[i] == null || senderIds[i].length() == 0) {
                throw new IOException("INVALID_SENDER");
            }
            if (i > 0) {
                token.append(',');
            }
            token.append(senderIds[i]);
        }
        return token.toString();
    }
}
