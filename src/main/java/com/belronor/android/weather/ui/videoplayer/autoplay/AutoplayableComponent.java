/*
 * Ties one video card's holder, its AutoplayView and an ExoMediaPlayer together, and turns player
 * callbacks into UI state changes, listener calls and analytics reports. The owner calls
 * setVideoObjectHolder first, then initMediaPlayer to build a player for a URL and prepare it
 * asynchronously, then update to give the holder its URI and this object as listener and to attach
 * the player to the view. Pause and state-change callbacks keep the furthest saved position and
 * the holder's played flag, work out a percentage and pass events on to an optional
 * OnPlaybackProgressListener. releasePlayer drops the player and the cached URL, so the next
 * initMediaPlayer builds a new one.
 */
package com.belronor.android.weather.ui.videoplayer.autoplay;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.settings.AppConfigInfo;
import com.belronor.android.framework.app.ui.widget.cards.headline.OnPlaybackProgressListener;
import com.belronor.android.framework.utils.Ui;
import com.belronor.android.framework.utils.WSIAppComponentsProvider;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.videoplayer.AutoplayView;
import com.belronor.android.weather.ui.videoplayer.WSIVideoPlayerTextureView;
import com.belronor.android.weather.ui.videoplayer.torolib.Cineer;
import com.belronor.android.weather.ui.videoplayer.torolib.ExoMediaPlayer;
import com.belronor.android.weather.ui.videoplayer.torolib.Media;
import com.belronor.android.weather.ui.videoplayer.torolib.OnPlayerStateChangeListener;
import com.belronor.android.weather.ui.videoplayer.torolib.PlaybackException;
import com.belronor.android.weather.ui.videoplayer.torolib.RendererBuilderFactory;
import com.belronor.android.weather.ui.viewholder.VideoObjectHolder;

/**
 * Container to keep all objects and logic required for autoplayable components. May be treated as
 * video player component for the given UI.
 */
public class AutoplayableComponent implements WSIVideoPlayerTextureView.onPlaybackProgressListener,
        OnPlayerStateChangeListener {
    public static final String TAG = AutoplayableComponent.class.getSimpleName();
    public static final boolean DO_SMOOTH_TRANSITION = false;

    private ExoMediaPlayer mMediaPlayer;
    // may be null until a holder is set, so check before use
    private VideoObjectHolder mVideoViewHolder;
    /**
     * -1 means nothing saved yet; onPlaybackPaused only stores a larger position, so pauses can
     * move it forward but never back.
     */
    private long mVideoSavedPosition = -1;
    private OnPlaybackProgressListener mOnPlaybackProgressListener;
    /**
     * Lets the holder's onAttachedToParent run only on the first surface-available event; nothing
     * sets it back to true.
     */
    private boolean checkAndPlayVideoOnTop = true;
    /**
     * Together with mMediaPlayer, lets initMediaPlayer see that a player for this URL already
     * exists.
     */
    private String mCachedUrl;

    private AutoplayView mAutoplayView;

    private View mCardContainer;

    /**
     * Whole percent sent to analytics, from 0 to 100.
     */
    private int mPercentagePlayed;
    private String mVideoTitle;

    /**
     * When true, a player that is ready but not set to play takes a preview snapshot.
     */
    private boolean isPreviewFromVideo;

    public AutoplayableComponent(boolean isPreviewFromVideo) {
        this.isPreviewFromVideo = isPreviewFromVideo;
    }

    public void setVideoObjectHolder(final VideoObjectHolder objectHolder) {
        mVideoViewHolder = objectHolder;
        // Needs a non-null holder whose item view holds the autoplay_view child.
        mCardContainer = mVideoViewHolder.itemView;
        mAutoplayView = Ui.viewById(mCardContainer, R.id.autoplay_view);
    }

    public VideoObjectHolder getVideoViewHolder() {
        return mVideoViewHolder;
    }

    public ExoMediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public void initMediaPlayer(final Context context, final String uriString,
            final WSIAppComponentsProvider componentsProvider) {
        // An empty URL does nothing, and the same URL with a live player keeps that player, so
        // binding again does not restart preparation.
        if (TextUtils.isEmpty(uriString) || (mMediaPlayer != null && uriString.equals(mCachedUrl))) {
            return;
        }

        if (mMediaPlayer != null) {
            // Frees the old player in the view before replacing it; this also clears mCachedUrl,
            // which is set again just below.
            releasePlayer();
        }

        final Uri uri = Uri.parse(uriString);
        mCachedUrl = uriString;

        mMediaPlayer = new ExoMediaPlayer(RendererBuilderFactory.createRendererBuilder(context,
                new Media(uri), false), uri);

        // Preparation runs asynchronously; its progress arrives through the listeners that update
        // registers.
        mMediaPlayer.prepareAsync();
    }

    // set or update media player item to be played
    public void update(final String uriString) {
        // Once the holder is marked played, the view is shown idle instead of being set up again.
        if (mVideoViewHolder != null && !TextUtils.isEmpty(uriString)
                && !mVideoViewHolder.isPlayed) {
            mVideoViewHolder.setMediaUri(Uri.parse(uriString));
            mVideoViewHolder.setOnPlaybackProgressListener(this);
            mVideoViewHolder.setPlayerStateChangeListener(this);

            // Player and surface listener are attached only while the view has no player; later
            // calls only refresh the holder's URI and listeners.
            if (mAutoplayView.getMediaPlayer() == null) {
                mAutoplayView.setMediaPlayer(mMediaPlayer);
                mAutoplayView.setOnSurfaceAvailableListener(new WSIVideoPlayerTextureView.OnSurfaceAvailableListener() {
                    @Override
                    public void onSurfaceTextureAvailable() {
                        if (checkAndPlayVideoOnTop) {
                            mVideoViewHolder.onAttachedToParent();
                            checkAndPlayVideoOnTop = false;
                        }
                    }
                });
            }

        } else if (mAutoplayView != null) {
            mAutoplayView.showIdleState();
        }
    }

    public void saveState(final WSIAppComponentsProvider componentsProvider) {
        if (mVideoViewHolder != null) {
            // Unlike onPlaybackPaused, this takes the holder's position even when it is smaller
            // than the saved one.
            mVideoSavedPosition = mVideoViewHolder.getCurrentPosition();
        }
    }

    // this component does not receive activity lifecycle callbacks,
    // so onStop should be called by its owner

    public void onStop() {
        if (mVideoViewHolder != null) {
            mVideoViewHolder.onDetachedFromParent();
        }
    }

    public void setOnPlaybackProgressListener(OnPlaybackProgressListener mOnPlaybackProgressListener) {
        this.mOnPlaybackProgressListener = mOnPlaybackProgressListener;
    }

    @Override
    public void onPlaybackStarted(long startedPosition) {
        if (mOnPlaybackProgressListener != null) {
            mOnPlaybackProgressListener.onPlaybackStarted();
        }
    }

    @Override
    public void onPlaybackPaused(long position) {
        // remember current position only if got it
        if (position > mVideoSavedPosition) {
            mVideoSavedPosition = position;

            // if video was played to the end - mark it as played
            if (mVideoSavedPosition >= mVideoViewHolder.getDuration()) {
                mVideoViewHolder.isPlayed = true;
            }
        }

        // whatever happened - we should show playable state on pause
        if (mAutoplayView != null) {
            mAutoplayView.showPlayableState();
        }

        // getProgress gives thousandths, so 4500 ms of 9000 ms gives 500, which becomes 50
        // percent.
        mPercentagePlayed = (int) this.getProgress() / 10;
        reportPercentagePlayed();

        if (mOnPlaybackProgressListener != null) {
            mOnPlaybackProgressListener.onPlaybackPaused();
        }
    }

    @Override
    public void onPlaybackStopped() {
        if (mOnPlaybackProgressListener != null) {
            mOnPlaybackProgressListener.onPlaybackStopped();
        }
    }

    // Player state changed
    @Override
    public void onPlayerStateChanged(Cineer player, boolean playWhenReady, int playbackState) {
        // Without both the view and the holder the event is ignored, including the end-of-playback
        // report.
        if (mAutoplayView != null && mVideoViewHolder != null) {
            mAutoplayView.showStateWhenPlayerChanged(playbackState, mVideoViewHolder.isPlayed);

            // 4 - player is ready
            if (playbackState == 4
                    && !playWhenReady && isPreviewFromVideo) {
                // With preview enabled, a prepared but paused player shows a snapshot frame.
                mAutoplayView.makePreviewSnapshot();
            }

            // 5 - playback ended
            if (playbackState == 5) {
                mVideoViewHolder.isPlayed = true;
                // Reaching the end always reports 100, whatever the saved position gave.
                mPercentagePlayed = 100;

                reportPercentagePlayed();

                if (mOnPlaybackProgressListener != null) {
                    mOnPlaybackProgressListener.onPlaybackEnded();
                }
            }
        }
    }

    @Override
    public boolean onPlayerError(Cineer player, PlaybackException e) {
        // Returns false for every error and does nothing else.
        return false;
    }

    public long getVideoSavedPosition() {
        return mVideoSavedPosition;
    }

    public void setVideoTitle(String mVideoTitle) {
        this.mVideoTitle = mVideoTitle;
    }

    public void releasePlayer() {
        if (mAutoplayView != null) {
            mAutoplayView.releasePlayer();
        }
        mMediaPlayer = null;
        // With no URL cached, shouldAnalyticsBeSkipped returns true, so no report is sent until a
        // new player is made.
        mCachedUrl = null;
    }

    public String getCachedUrl() {
        return mCachedUrl;
    }

    /**
     * Uses the saved position, not the live one, measured in thousandths of the duration; gives 0
     * when there is no player or the duration is not positive.
     */
    private long getProgress() {
        long finalProgress = 0;

        if (mMediaPlayer != null) {
            final long position = mVideoSavedPosition;
            final long duration = mMediaPlayer.getDuration();
            if (duration > 0) {
                // Multiplying before dividing keeps integer precision: 1500 ms of 6000 ms gives
                // 250.
                finalProgress = (position * 1000L) / duration;
            }
        }
        return finalProgress;
    }

    private void reportPercentagePlayed() {
        // Nothing is sent when there is no URL, or when the percentage is 0 and the player reports
        // a non-negative duration.
        if (shouldAnalyticsBeSkipped()) return;

        if (AppConfigInfo.DEBUG) {
            Log.d(TAG, "reportPercentagePlayed :: "
                    + mMediaPlayer.getPlaybackState() + "; at position : "
                    + mMediaPlayer.getCurrentPosition());
        }

        if (mCardContainer != null ) {
            // The label is "Autoplay|" followed by the title set through setVideoTitle.
            WSIApp.from(mCardContainer.getContext())
                    .getAnalyticsProvider()
                    .onVideoPlayed(mCachedUrl, "Autoplay|" + mVideoTitle, mPercentagePlayed);
        }
    }

    private boolean shouldAnalyticsBeSkipped() {
        return TextUtils.isEmpty(mCachedUrl) || (mPercentagePlayed == 0 && (mMediaPlayer.getDuration() >= 0));
    }
}
