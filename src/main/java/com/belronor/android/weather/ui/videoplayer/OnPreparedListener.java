package com.belronor.android.weather.ui.videoplayer;

/**
 * Hears that the player's media is prepared; a duration of 0 or less is a live stream.
 */
public interface OnPreparedListener {
    void onPrepared(long duration);
}
