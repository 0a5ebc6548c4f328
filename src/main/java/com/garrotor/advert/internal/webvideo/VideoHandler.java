package com.garrotor.advert.internal.webvideo;

/**
 * Passes an activity's lifecycle on to the web video it shows.
 */
public interface VideoHandler {
    void onResume();

    void onPause(boolean callTimer, boolean finishing, int configChanges);

    void onDestroy();
}
