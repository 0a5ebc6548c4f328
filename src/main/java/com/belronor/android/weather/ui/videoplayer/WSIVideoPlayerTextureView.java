package com.belronor.android.weather.ui.videoplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.belronor.android.weather.ui.videoplayer.torolib.Cineer;
import com.belronor.android.weather.ui.videoplayer.torolib.ExoMediaPlayer;
import com.belronor.android.weather.ui.videoplayer.torolib.Media;
import com.belronor.android.weather.ui.videoplayer.torolib.OnPlayerStateChangeListener;
import com.belronor.android.weather.ui.videoplayer.torolib.PlaybackException;
import com.belronor.android.weather.ui.videoplayer.torolib.RendererBuilderFactory;

/**
 * The view a video is drawn on, with its player: plays, pauses and stops the media, hands the
 * player's states on and tells its progress listener when playback starts, pauses or stops. A tap
 * shows or hides the playback controls.
 */
public class WSIVideoPlayerTextureView extends TextureView implements TextureView.SurfaceTextureListener,
        OnPlayerStateChangeListener {
    private static final float ASPECT_RATIO = 16f / 9f;
    private static final int CONTROLS_TIMEOUT = 3000;

    private ExoMediaPlayer mMediaPlayer;
    private Surface mSurface;
    private VideoControllerView mMediaControllerView;
    private OnPlayerStateChangeListener mPlayerStateChangeListener;
    private onPlaybackProgressListener mOnPlaybackProgressListener;
    private OnSurfaceAvailableListener mOnSurfaceAvailableListener;

    public WSIVideoPlayerTextureView(Context context) {
        this(context, null);
    }

    public WSIVideoPlayerTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaControllerView != null) {
                    if (mMediaControllerView.isShowing()) {
                        mMediaControllerView.hide();
                    } else {
                        mMediaControllerView.show(CONTROLS_TIMEOUT);
                    }
                }
            }
        });
    }

    public float getVideoWidthHeightAspectRatio() {
        return ASPECT_RATIO;
    }

    /** Loads a new media in a new player; the former player is released. */
    public void setMedia(Uri uri) {
        releasePlayer();
        setMediaPlayer(new ExoMediaPlayer(RendererBuilderFactory.createRendererBuilder(getContext(), new Media(uri), false), uri));
    }

    public ExoMediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public void setMediaPlayer(ExoMediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.setPlayerStateChangeListener(this);
            mediaPlayer.setSurface(mSurface);
        }
    }

    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            if (mOnPlaybackProgressListener != null) {
                mOnPlaybackProgressListener.onPlaybackStarted(getCurrentPosition());
            }
        }
    }

    public void start(long positionMs) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(positionMs);
        }
        start();
    }

    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.getPlayWhenReady()) {
            mMediaPlayer.pause();
            if (mOnPlaybackProgressListener != null) {
                mOnPlaybackProgressListener.onPlaybackPaused(getCurrentPosition());
            }
        }
    }

    /** Stops playback; a later start loads the media again from its beginning. */
    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            if (mOnPlaybackProgressListener != null) {
                mOnPlaybackProgressListener.onPlaybackStopped();
            }
        }
    }

    public void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer.setPlayerStateChangeListener(null);
            mMediaPlayer = null;
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public long getDuration() {
        return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public void setMediaControllerView(VideoControllerView mediaControllerView) {
        mMediaControllerView = mediaControllerView;
    }

    public void setPlayerStateChangeListener(OnPlayerStateChangeListener listener) {
        mPlayerStateChangeListener = listener;
    }

    public void setOnPlaybackProgressListener(onPlaybackProgressListener listener) {
        mOnPlaybackProgressListener = listener;
    }

    public void setOnSurfaceAvailableListener(OnSurfaceAvailableListener listener) {
        mOnSurfaceAvailableListener = listener;
    }

    @Override
    public void onPlayerStateChanged(Cineer player, boolean playWhenReady, int playbackState) {
        if (mPlayerStateChangeListener != null) {
            mPlayerStateChangeListener.onPlayerStateChanged(player, playWhenReady, playbackState);
        }
    }

    @Override
    public boolean onPlayerError(Cineer player, PlaybackException error) {
        return mPlayerStateChangeListener != null && mPlayerStateChangeListener.onPlayerError(player, error);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        if (mOnSurfaceAvailableListener != null) {
            mOnSurfaceAvailableListener.onSurfaceTextureAvailable();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(null);
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /** Hears when playback starts, pauses (at a position) or stops. */
    public interface onPlaybackProgressListener {
        void onPlaybackStarted(long positionMs);

        void onPlaybackPaused(long positionMs);

        void onPlaybackStopped();
    }

    /** Hears when the view's surface can be drawn on. */
    public interface OnSurfaceAvailableListener {
        void onSurfaceTextureAvailable();
    }
}
