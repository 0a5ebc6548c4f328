package com.belronor.android.weather.ui.videoplayer;

/**
 * Asked before the player starts the content; returns true when it starts playback itself (an ad first).
 */
public interface VideoStartDelegate {
    boolean startVideo();
}
