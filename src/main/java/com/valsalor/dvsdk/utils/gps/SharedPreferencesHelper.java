package com.valsalor.dvsdk.utils.gps;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * {@link android.content.SharedPreferences} helper utility.
 */
public final class SharedPreferencesHelper {

    /**
     * File name of the settings store; changing it loses settings already saved.
     */
    public static final String PREFERENCE_NAME = "dvSettings";

    /**
     * Private constructor.
     */
    private SharedPreferencesHelper() {
        // Utility
    }

    /**
     * Returns the app settings {@link android.content.SharedPreferences}.
     *
     * @param context a context
     * @return the shared preferences
     */
    public static SharedPreferences getSharedPreferences(final Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

}
