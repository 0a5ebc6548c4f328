package com.belronor.android.weather.ui.videoplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.videoplayer.torolib.ExoMediaPlayer;

/**
 * A card's inline video: the player's view under a preview image and a play sign. The preview
 * shows until the video plays, and again with the play sign when it pauses or ends.
 */
public class AutoplayView extends FrameLayout {
    private final WSIVideoPlayerTextureView mPlayerView;
    private final ImageView mPreviewImage;
    private final ImageView mPlayButton;

    public AutoplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPlayerView = new WSIVideoPlayerTextureView(context);
        mPlayerView.setId(R.id.video_player);
        addView(mPlayerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mPreviewImage = new ImageView(context);
        mPreviewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mPreviewImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mPlayButton = new ImageView(context);
        mPlayButton.setImageResource(android.R.drawable.ic_media_play);
        addView(mPlayButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public View getPlayButtonWidget() {
        return mPlayButton;
    }

    public ImageView getPreviewImage() {
        return mPreviewImage;
    }

    public ExoMediaPlayer getMediaPlayer() {
        return mPlayerView.getMediaPlayer();
    }

    public void setMediaPlayer(ExoMediaPlayer mediaPlayer) {
        mPlayerView.setMediaPlayer(mediaPlayer);
    }

    public void setOnSurfaceAvailableListener(WSIVideoPlayerTextureView.OnSurfaceAvailableListener listener) {
        mPlayerView.setOnSurfaceAvailableListener(listener);
    }

    public void releasePlayer() {
        mPlayerView.releasePlayer();
        showPlayableState();
    }

    /** Nothing to play: the preview alone. */
    public void showIdleState() {
        mPreviewImage.setVisibility(VISIBLE);
        mPlayButton.setVisibility(GONE);
    }

    public void showPlayableState() {
        mPreviewImage.setVisibility(VISIBLE);
        mPlayButton.setVisibility(VISIBLE);
    }

    public void showStateWhenPlayerChanged(int playbackState, boolean isPlayed) {
        if (playbackState == ExoMediaPlayer.STATE_READY && mPlayerView.isPlaying()) {
            mPreviewImage.setVisibility(GONE);
            mPlayButton.setVisibility(GONE);
        } else if (playbackState == ExoMediaPlayer.STATE_ENDED || isPlayed) {
            showPlayableState();
        }
    }

    /** The video's current frame becomes the preview. */
    public void makePreviewSnapshot() {
        Bitmap frame = mPlayerView.getBitmap();
        if (frame != null) {
            mPreviewImage.setImageBitmap(frame);
        }
    }
}
