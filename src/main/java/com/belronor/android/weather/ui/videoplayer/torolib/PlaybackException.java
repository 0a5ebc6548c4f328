package com.belronor.android.weather.ui.videoplayer.torolib;

/**
 * A media that could not be prepared or played; what and extra are the framework player's codes.
 */
public class PlaybackException extends Exception {
    public PlaybackException(String message, int what, int extra) {
        super(message + " (" + what + ", " + extra + ")");
    }

    public PlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
