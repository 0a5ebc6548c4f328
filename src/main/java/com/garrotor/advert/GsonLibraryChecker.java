package com.garrotor.advert;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The Gson library is a required dependency of the Ad SDK but is not packaged within it. No needs to check
 * Gson version, just check its presence.
 */
public class GsonLibraryChecker extends SdkVersionChecker {
    private static final String notFoundMessage = "Gson library not found. Please ensure that the Gson library is included as an dependency in your project.";

    /**
     * Name and versions are not used here, because verify is overridden to check only that the
     * Gson class loads.
     */
    @Override
    String getSdkName() {
        return null;
    }

    @Override
    String getExpectedVersion() {
        return null;
    }

    @Override
    String getActualVersion() {
        return null;
    }

    @Override
    void verify(final Context context) throws Exception {
        try {
            Class.forName("com.google.gson.Gson");
        } catch (ClassNotFoundException e) {
            // The notification goes to the main looper, while the exception reaches the caller at
            // once.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showNotification(context, notFoundMessage);
                }
            });
            throw new IllegalArgumentException(notFoundMessage);
        }
    }
}
