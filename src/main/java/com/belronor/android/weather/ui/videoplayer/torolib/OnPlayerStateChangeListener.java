package com.belronor.android.weather.ui.videoplayer.torolib;

/**
 * Hears a player's state changes and errors.
 */
public interface OnPlayerStateChangeListener {
    void onPlayerStateChanged(Cineer player, boolean playWhenReady, int playbackState);

    /** @return whether the error is handled */
    boolean onPlayerError(Cineer player, PlaybackException error);
}
