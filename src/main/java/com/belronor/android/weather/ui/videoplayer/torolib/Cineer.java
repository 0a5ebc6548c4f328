package com.belronor.android.weather.ui.videoplayer.torolib;

/**
 * A video player: plays one media, reports its state as a number (see {@link ExoMediaPlayer}).
 */
public interface Cineer {
    void start();

    void pause();

    void seekTo(long positionMs);

    long getDuration();

    long getCurrentPosition();

    int getPlaybackState();
}
