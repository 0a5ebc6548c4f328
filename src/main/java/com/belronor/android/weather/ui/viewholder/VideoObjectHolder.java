package com.belronor.android.weather.ui.viewholder;

import android.net.Uri;
import android.view.View;

import com.belronor.android.framework.utils.Ui;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.videoplayer.WSIVideoPlayerTextureView;
import com.belronor.android.weather.ui.videoplayer.torolib.OnPlayerStateChangeListener;

/**
 * Holds a card's view with its inline video player: plays the media while the card is shown and
 * pauses it when the card leaves.
 */
public class VideoObjectHolder {
    public final View itemView;
    /** Set once the video played to its end (or was opened elsewhere): it does not start again. */
    public boolean isPlayed;

    private final WSIVideoPlayerTextureView mPlayerView;
    private Uri mMediaUri;

    public VideoObjectHolder(View itemView) {
        this.itemView = itemView;
        mPlayerView = Ui.viewById(itemView, R.id.video_player);
    }

    public void setMediaUri(Uri mediaUri) {
        mMediaUri = mediaUri;
    }

    public void setOnPlaybackProgressListener(WSIVideoPlayerTextureView.onPlaybackProgressListener listener) {
        mPlayerView.setOnPlaybackProgressListener(listener);
    }

    public void setPlayerStateChangeListener(OnPlayerStateChangeListener listener) {
        mPlayerView.setPlayerStateChangeListener(listener);
    }

    public void onAttachedToParent() {
        if (isPlayed || mMediaUri == null) {
            return;
        }
        if (mPlayerView.getMediaPlayer() == null) {
            mPlayerView.setMedia(mMediaUri);
        }
        mPlayerView.start();
    }

    public void onDetachedFromParent() {
        mPlayerView.pause();
    }

    public long getCurrentPosition() {
        return mPlayerView.getCurrentPosition();
    }

    public long getDuration() {
        return mPlayerView.getDuration();
    }
}
