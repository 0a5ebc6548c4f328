package com.garrotor.advert.internal.webvideo;

/**
 * Told when a web video enters and leaves full screen.
 */
public interface VideoFullscreenListener {
    void onFullscreenOpened();

    void onFullscreenClosed();
}
