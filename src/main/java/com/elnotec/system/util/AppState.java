package com.elnotec.system.util;

import android.app.ActivityManager;

/**
 * Whether the app's process is in the foreground.
 */
public final class AppState {
    private AppState() {
    }

    public static boolean isInForeground() {
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        return state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }
}
