package com.valsalor.dvsdk.utils.gps;

import android.content.Context;

/**
 * What the SDK knows of the device: the advertising id GpsHelper stored.
 */
public final class ClientMetadata {

    private static ClientMetadata instance;

    private final Context context;

    private ClientMetadata(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ClientMetadata getInstance(Context context) {
        if (instance == null) {
            instance = new ClientMetadata(context);
        }
        return instance;
    }

    /**
     * The advertising id, or null before one was fetched.
     */
    public String getDeviceId() {
        return SharedPreferencesHelper.getSharedPreferences(context).getString(GpsHelper.ADVERTISING_ID_KEY, null);
    }
}
