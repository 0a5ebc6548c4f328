/*
 * Reads the last trigger time in milliseconds stored under a key in the default SharedPreferences,
 * giving 0 when none is stored.
 */
package com.elnotec.sdk.actions;

import android.preference.PreferenceManager;

import com.elnotec.sdk.ELNOTECService;

public final class ActionPreferences {
    public static long getLastTriggerTime(String key) {
        return PreferenceManager.getDefaultSharedPreferences(ELNOTECService.context).getLong(key, 0);
    }
}
