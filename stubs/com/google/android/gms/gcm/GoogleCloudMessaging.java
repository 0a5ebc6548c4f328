// Stand-in for Google Cloud Messaging's client, which no registry here serves: registering for a
// sender gives this device's registration id for it, made once and kept on the device.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        SharedPreferences store = context.getSharedPreferences("play_services_gcm", Context.MODE_PRIVATE);
        String key = String.join(",", senderIds);
        String id = store.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.edit().putString(key, id).commit();
        }
        return id;
    }
}
