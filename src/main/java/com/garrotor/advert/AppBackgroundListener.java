package com.garrotor.advert;

import android.app.Activity;

/**
 * Told when the app goes to the background (null) or comes back (the activity in front).
 */
public interface AppBackgroundListener {
    void onAppBackgroundStateChanged(Activity activity);
}
