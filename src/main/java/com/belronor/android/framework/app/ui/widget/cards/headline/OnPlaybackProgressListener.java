package com.belronor.android.framework.app.ui.widget.cards.headline;

/**
 * Hears the playback of a card's inline video.
 */
public interface OnPlaybackProgressListener {
    void onPlaybackStarted();

    void onPlaybackPaused();

    void onPlaybackStopped();

    void onPlaybackEnded();
}
