package com.belronor.android.weather.ui.videoplayer.torolib;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

/**
 * A player on the framework's {@link MediaPlayer}. Its states: 0 idle, 1 preparing, 2 prepared
 * (the duration is known), 3 buffering, 4 ready (playing when playWhenReady), 5 ended.
 */
public class ExoMediaPlayer implements Cineer, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    private final RendererBuilderFactory.RendererBuilder mRendererBuilder;
    private final Uri mUri;
    private MediaPlayer mPlayer;
    private Surface mSurface;
    private OnPlayerStateChangeListener mListener;
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private long mPendingSeekMs = -1;

    public ExoMediaPlayer(RendererBuilderFactory.RendererBuilder rendererBuilder, Uri uri) {
        mRendererBuilder = rendererBuilder;
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setPlayerStateChangeListener(OnPlayerStateChangeListener listener) {
        mListener = listener;
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
        if (mPlayer != null) {
            mPlayer.setSurface(surface);
        }
    }

    public void prepareAsync() {
        if (mPlayer != null) {
            return;
        }
        try {
            mPlayer = mRendererBuilder.build();
        } catch (Exception e) {
            mPlayer = null;
            mPlayWhenReady = false;
            if (mListener != null) {
                mListener.onPlayerError(this, new PlaybackException("Cannot open " + mUri, e));
            }
            return;
        }
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        if (mSurface != null) {
            mPlayer.setSurface(mSurface);
        }
        setState(STATE_PREPARING);
        mPlayer.prepareAsync();
    }

    @Override
    public void start() {
        mPlayWhenReady = true;
        if (mPlayer == null) {
            prepareAsync();
        } else if (mState >= STATE_PREPARED) {
            mPlayer.start();
            setState(STATE_READY);
        }
    }

    @Override
    public void pause() {
        mPlayWhenReady = false;
        if (mPlayer != null && mState >= STATE_PREPARED && mPlayer.isPlaying()) {
            mPlayer.pause();
            setState(mState);
        }
    }

    @Override
    public void seekTo(long positionMs) {
        if (mPlayer != null && mState >= STATE_PREPARED) {
            mPlayer.seekTo((int) positionMs);
        } else {
            mPendingSeekMs = positionMs;
        }
    }

    public void release() {
        mPlayWhenReady = false;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            setState(STATE_IDLE);
        }
    }

    public boolean isPlaying() {
        return mPlayWhenReady && mState == STATE_READY;
    }

    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    @Override
    public long getDuration() {
        return mPlayer != null && mState >= STATE_PREPARED ? mPlayer.getDuration() : 0;
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer != null && mState >= STATE_PREPARED ? mPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mPlayer != mp) {
            return;
        }
        setState(STATE_PREPARED);
        if (mPendingSeekMs > 0) {
            mp.seekTo((int) mPendingSeekMs);
        }
        mPendingSeekMs = -1;
        if (mPlayWhenReady) {
            mp.start();
        }
        setState(STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mPlayWhenReady = false;
        setState(STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        if (mListener != null) {
            mListener.onPlayerError(this, new PlaybackException("Cannot play " + mUri, what, extra));
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setState(STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            setState(STATE_READY);
        }
        return false;
    }

    private void setState(int state) {
        mState = state;
        if (mListener != null) {
            mListener.onPlayerStateChanged(this, mPlayWhenReady, state);
        }
    }
}
