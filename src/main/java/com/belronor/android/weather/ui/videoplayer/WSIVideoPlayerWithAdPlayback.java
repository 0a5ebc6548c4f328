/*
 * A layout that hosts one texture-view player and uses it for both content video and the ads the
 * Interactive Media Ads SDK drives through the VideoAdPlayer interface. The layout resource is
 * chosen from a styleable attribute in the constructor, and onFinishInflate inflates it and wires
 * up the controller, the ad container, the spinner and the background views. Player state, error
 * and play/pause events go to the ad callbacks or to the content listeners, and the mIsAdDisplayed
 * flag decides which. The highest percentage of content watched is reported to the app's analytics
 * provider on pause, on completion, when the content changes and on detach.
 * pauseContentForAdPlayback saves the content position, and resumeContentAfterAdPlayback restarts
 * from it only while mIsNeedResumeVideoPlayer is set.
 */
package com.belronor.android.weather.ui.videoplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.settings.AppConfigInfo;
import com.belronor.android.framework.utils.Ui;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MasterActivity;
import com.belronor.android.weather.ui.videoplayer.torolib.Cineer;
import com.belronor.android.weather.ui.videoplayer.torolib.OnPlayerStateChangeListener;
import com.belronor.android.weather.ui.videoplayer.torolib.PlaybackException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The same mVideoPlayer instance plays ads and content, so every ad method below also changes the
 * flags that the content path reads.
 */
public class WSIVideoPlayerWithAdPlayback extends RelativeLayout implements VideoAdPlayer,
                                                                            View.OnAttachStateChangeListener,
                                                                            OnPlayerStateChangeListener, WSIVideoPlayerTextureView.onPlaybackProgressListener {

    private static final String TAG = WSIVideoPlayerWithAdPlayback.class.getName();

    private WSIVideoPlayerTextureView mVideoPlayer;
    private VideoControllerView mVCV;
    private ViewGroup mAdUiContainer;
    private View mProgressBarView;
    private View mVideoPlayerBgView;
    private String mContentVideoUrl;
    private String mVideoTitle;
    private String mVideoGuid;
    private String mHeadlineTitle;
    private String mHeadlineGuid;
    /**
     * Layout resource id set by setVideoPlayerLayout in the constructor; it must be set before
     * onFinishInflate inflates it.
     */
    private int mVideoPlayerLayout;
    private static final int LAYOUT_DEFAULT = 0;
    private static final int LAYOUT_VIDEO_AT_THE_TOP = 1;
    /**
     * How long the controller stays visible when playback reaches state 4.
     */
    private static final int START_CONTROLS_SHOW_TIMEOUT = 1000;    // in millisecond

    /**
     * Built in initVideoPlayerView, so it is null until inflation has finished.
     */
    private ContentProgressProvider mContentProgressProvider;
    /**
     * These listener sets are HashSets, so registering the same listener twice has no effect, and
     * notification order is not defined.
     */
    private final Set<OnContentCompleteListener> mOnContentCompleteListener = new HashSet<>(2);
    private final Set<OnContentErrorListener> mOnContentErrorListener = new HashSet<>(2);
    /**
     * A plain list, so a callback added twice is notified twice; it is iterated without a lock.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> mAdCallbacks = new ArrayList<>(1);
    private Set<OnPreparedListener> mOnMediaPlayerPreparedListeners = new HashSet<>(1);
    /**
     * Cached in player state 2; while it is still 0, both progress getters report
     * VIDEO_TIME_NOT_READY.
     */
    private long mVideoDuration;
    /**
     * Position in ms used by startVideo and resumeContentAfterAdPlayback; setContentVideoPath
     * resets it to 0.
     */
    private long mSavedContentVideoPosition;
    /**
     * Routing flag: while true, player events go to mAdCallbacks and the content listeners are
     * skipped.
     */
    private boolean mIsAdDisplayed;
    /**
     * Set by loadAd, which already starts the player, so a following playAd does not call start
     * again.
     */
    private boolean mAdHasStarted = false;
    /**
     * Highest percentage seen since the last report; -1 means nothing to report, and
     * shouldAnalyticsBeSkipped checks for it.
     */
    private float mPercentagePlayed = -1.0f;
    private boolean mVideoAnalyticsSent = false;
    private boolean mPlayingAgainAfterError = false;
    /**
     * Gate for resumeContentAfterAdPlayback: setVideoPlayerPath and pauseAd set it, and the ad
     * load/play/stop methods and startVideo clear it.
     */
    private boolean mIsNeedResumeVideoPlayer = true;
    private boolean mDragging = false;

    public WSIVideoPlayerWithAdPlayback(final Context context) {
        this(context, null);
    }

    public WSIVideoPlayerWithAdPlayback(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only the layout choice happens here; the views are created later in onFinishInflate, so the
     * fields stay null until then.
     */
    public WSIVideoPlayerWithAdPlayback(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVideoPlayerLayout(attrs);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final int keyCode = event.getKeyCode();
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
            && mVCV != null
            && mVCV.isShowing()
        ) {
            mVCV.hide();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Fits the largest box with the video's aspect ratio inside the given size. Example at ratio
     * 16/9: 1080x1920 gives height round(1080/1.778)=608, which fits, so 1080x608; 1920x800 gives
     * 1080, which is over 800, so the width becomes round(800*1.778)=1422, giving 1422x800. This
     * needs mVideoPlayer, so inflation must be done first.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int finalWidth;
        final int finalHeight;

        final int calculatedHeight = Math.round(originalWidth / mVideoPlayer.getVideoWidthHeightAspectRatio());
        if (calculatedHeight <= originalHeight) {
            finalWidth = originalWidth;
            finalHeight = calculatedHeight;
        } else {
            finalWidth = Math.round(originalHeight * mVideoPlayer.getVideoWidthHeightAspectRatio());
            finalHeight = originalHeight;
        }

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initVideoPlayerView();
    }

    /*
    * OnPlayerStateChangeListener
    * */
    @Override
    public void onPlayerStateChanged(final Cineer player, final boolean playWhenReady, final int playbackState) {
        if (AppConfigInfo.DEBUG) Log.d(TAG, "onPlayerStateChanged() called with: player = [" + player.getClass().getSimpleName() + "], playWhenReady = [" + playWhenReady + "], playbackState = [" + playbackState + "]");
        // Ratchets the stored percentage up to the current one, so a report carries the furthest
        // point reached and not a later, lower one.
        final float percentPlayed = getPercentPlayed();
        if (percentPlayed > mPercentagePlayed) mPercentagePlayed = percentPlayed;

        switch (playbackState) {
            // State 0 hides the spinner and shows the background.
            case 0:
                Ui.setVisiblityIf(mProgressBarView, View.GONE);
                Ui.setVisiblityIf(mVideoPlayerBgView, View.VISIBLE);
                break;
            // State 1 drops any unreported progress back to -1, so nothing is reported until
            // playback moves forward again.
            case 1:
                mPercentagePlayed = -1.0f;
                Ui.setVisiblityIf(mProgressBarView, View.VISIBLE);
                Ui.setVisiblityIf(mVideoPlayerBgView, View.VISIBLE);
                break;
            // State 2 caches the duration that the progress getters and the prepared listeners
            // use.
            case 2:
                mVideoDuration = mVideoPlayer.getDuration();
                doNotifyMediaPlayerPrepared();
                break;
            case 3:
                Ui.setVisiblityIf(mProgressBarView, View.VISIBLE);
                break;
            // State 4 hides the spinner and background, marks analytics as not yet sent and shows
            // the controls for START_CONTROLS_SHOW_TIMEOUT ms unless they are already showing.
            case 4:
                mVideoAnalyticsSent = false;
                Ui.setVisiblityIf(mProgressBarView, View.GONE);
                Ui.setVisiblityIf(mVideoPlayerBgView, View.GONE);
                if (!mVCV.isShowing()) {
                    mVCV.show(START_CONTROLS_SHOW_TIMEOUT);
                }
                break;
            // State 5 forces 100% and reports only for content, not for an ad; completion is then
            // sent to whichever side mIsAdDisplayed selects.
            case 5:
                Ui.setVisiblityIf(mVideoPlayerBgView, View.GONE);
                if (!mIsAdDisplayed) {
                    mPercentagePlayed = 100.0f;
                    reportAndResetAnalyticsEvent();
                }
                doNotifyVideoCompleted();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPlayerError(final Cineer player, final PlaybackException error) {
        logEvent("onError :: video error [" + mContentVideoUrl + "]");

        mPlayingAgainAfterError = true;

        doNotifyVideoError();

        return true;
    }

    @Override
    public void onPlaybackStarted(long positionMs) {
        doNotifyVideoPlay();
    }

    @Override
    public void onPlaybackPaused(long positionMs) {
        doNotifyVideoPause();
        reportAndResetAnalyticsEvent();
    }

    @Override
    public void onPlaybackStopped() {
        doNotifyVideoPause();
    }

    /*
    * VideoAdPlayer
    * */
    @Override
    public void playAd() {
        mIsNeedResumeVideoPlayer = false;

        disablePlaybackControls();

        if (!mAdHasStarted) {
            mIsAdDisplayed = true;

            mVideoPlayer.start();
        }
    }

    @Override
    public void loadAd(final String url) {
        mIsAdDisplayed = true;
        mIsNeedResumeVideoPlayer = false;

        mAdHasStarted = true;

        disablePlaybackControls();

        mVideoPlayer.setMedia(Uri.parse(url));
        mVideoPlayer.start();
    }

    @Override
    public void stopAd() {
        mIsAdDisplayed = false;
        mIsNeedResumeVideoPlayer = false;

        mAdHasStarted = false;

        mVideoPlayer.stop();
    }

    @Override
    public void pauseAd() {
        mIsNeedResumeVideoPlayer = true;

        mAdHasStarted = false;

        mVideoPlayer.pause();
    }

    @Override
    public void resumeAd() {
        mIsNeedResumeVideoPlayer = false;

        disablePlaybackControls();

        mAdHasStarted = false;

        playAd();
    }

    @Override
    public void addCallback(final VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
        mAdCallbacks.add(videoAdPlayerCallback);
    }

    @Override
    public void removeCallback(final VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
        mAdCallbacks.remove(videoAdPlayerCallback);
    }

    @Override
    public VideoProgressUpdate getAdProgress() {
        return mIsAdDisplayed && mVideoDuration > 0
                ? new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(), mVideoDuration)
                : VideoProgressUpdate.VIDEO_TIME_NOT_READY;
    }

    /**
     * View.OnAttachStateChangeListener
     * */
    @Override
    public void onViewAttachedToWindow(final View v) {

    }

    @Override
    public void onViewDetachedFromWindow(final View v) {
        mPercentagePlayed = getPercentPlayed();
        reportPercentagePlayed();
        mVideoPlayer.releasePlayer();
    }

    /**
     * Gives the spinner and the background the same visibility.
     */
    public void setVisibilityForProgressView(final int visibility) {
        mProgressBarView.setVisibility(visibility);
        mVideoPlayerBgView.setVisibility(visibility);
    }

    /**
     * Null is rejected. Each registry locks its own set, and the content notifiers take the same
     * lock while iterating, so adding a listener cannot interleave with a notification.
     */
    public void registerOnContentCompleteListener(final OnContentCompleteListener listener) {
        if (AppConfigInfo.DEBUG) Log.d(TAG, "registerOnContentCompleteListener :: listener = " + listener);
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        synchronized (mOnContentCompleteListener) {
            mOnContentCompleteListener.add(listener);
        }
    }

    public void unRegisterOnContentCompleteListener(final OnContentCompleteListener listener) {
        if (AppConfigInfo.DEBUG) Log.d(TAG, "unRegisterOnContentCompleteListener :: listener = " + listener);
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        synchronized (mOnContentCompleteListener) {
            mOnContentCompleteListener.remove(listener);
        }
    }

    public void registerOnContentErrorListener(final OnContentErrorListener listener) {
        if (AppConfigInfo.DEBUG) Log.d(TAG, "registerOnContentErrorListener :: listener = " + listener);
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        synchronized (mOnContentErrorListener) {
            mOnContentErrorListener.add(listener);
        }
    }

    public void unRegisterOnContentErrorListener(final OnContentErrorListener listener) {
        if (AppConfigInfo.DEBUG) Log.d(TAG, "unRegisterOnContentErrorListener :: listener = " + listener);
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        synchronized (mOnContentErrorListener) {
            mOnContentErrorListener.remove(listener);
        }
    }

    /**
     * Same contract as the other registries, but doNotifyMediaPlayerPrepared iterates this set
     * without taking its lock.
     */
    public void registerOnMediaPlayerPreparedListener(final OnPreparedListener listener) {
        if (AppConfigInfo.DEBUG) Log.d(TAG, "registerOnMediaPlayerPreparedListener :: listener = " + listener);
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        synchronized (mOnMediaPlayerPreparedListeners) {
            mOnMediaPlayerPreparedListeners.add(listener);
        }
    }

    public void unregisterOnMediaPlayerPreparedListener(final OnPreparedListener listener) {
        if (AppConfigInfo.DEBUG) Log.d(TAG, "unregisterOnMediaPlayerPreparedListener :: listener = " + listener);
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        synchronized (mOnMediaPlayerPreparedListeners) {
            mOnMediaPlayerPreparedListeners.remove(listener);
        }
    }

    public void setContentVideoPath(final String contentVideoUrl, final String videoTitle, final String videoGuid) {
        // The outgoing video's progress is reported under its own URL, title and guid before they
        // are replaced; a new video starts at 0.
        mPercentagePlayed = getPercentPlayed();
        reportAndResetAnalyticsEvent();

        // Replaced only after the report above, so that the report is labelled with the outgoing
        // video.
        mContentVideoUrl = contentVideoUrl;
        mVideoTitle = videoTitle;
        mVideoGuid = videoGuid;
        mSavedContentVideoPosition = 0;

        // Also sets the resume flag, so the next resumeContentAfterAdPlayback starts this video.
        setVideoPlayerPath(contentVideoUrl);
    }

    /**
     * Replaces the guid used in the analytics label; the headline fields are added to the label
     * only when they are non-empty.
     */
    public void setContentHeadlineInfo(final String headlineTitle, final String headlineGuid, final String videoGuid) {
        mHeadlineTitle = headlineTitle;
        mHeadlineGuid = headlineGuid;
        mVideoGuid = videoGuid;
    }

    /**
     * Unlike setContentVideoPath, this sends no report and leaves the URL, title, guid and saved
     * position unchanged.
     */
    public void setVideoPlayerPath(final String contentVideoUrl) {
        mIsNeedResumeVideoPlayer = true;
        mVideoPlayer.setMedia(Uri.parse(contentVideoUrl));
    }

    /**
     * Lets a later startVideo or resumeContentAfterAdPlayback continue from the current point.
     */
    public void savePosition() {
        mSavedContentVideoPosition = mVideoPlayer.getCurrentPosition();
    }

    public void pauseContentForAdPlayback() {
        // Content that has not played yet keeps the position it is to start at.
        if (mVideoPlayer.getCurrentPosition() > 0) {
            mSavedContentVideoPosition = mVideoPlayer.getCurrentPosition();
        }
        mVideoPlayer.pause();

        // The controls are hidden and detached, so the content cannot be controlled while the ad
        // runs.
        disablePlaybackControls();
    }

    public void resumeContentAfterAdPlayback() {
        // Requires a non-empty content URL and the resume flag. The flag is cleared first, so a
        // repeated call does not restart playback, and clearing the ad flag sends later events to
        // the content listeners.
        if (mContentVideoUrl != null
            && !mContentVideoUrl.isEmpty()
            && mIsNeedResumeVideoPlayer
        ) {
            mIsNeedResumeVideoPlayer = false;
            mIsAdDisplayed = false;

            enablePlaybackControls();

            // Restarts at the position saved by pauseContentForAdPlayback or savePosition;
            // setContentVideoPath resets it to 0 for a new video.
            mVideoPlayer.start(mSavedContentVideoPosition);
        }
    }

    /**
     * Starts from the saved position without touching the ad flag or the controls, and clears the
     * resume flag, so a later resumeContentAfterAdPlayback does nothing.
     */
    public void startVideo() {
        if (mContentVideoUrl != null
            && !mContentVideoUrl.isEmpty()
        ) {
            mIsNeedResumeVideoPlayer = false;
            mVideoPlayer.start(mSavedContentVideoPosition);
        }
    }

    /**
     * Getters/Setters
     **/
    public ViewGroup getAdUiContainer() {
        return mAdUiContainer;
    }

    public ContentProgressProvider getContentProgressProvider() {
        return mContentProgressProvider;
    }

    /**
     * Forwards to the controller created in initVideoPlayerView, so it must be called after
     * inflation.
     */
    public void setStartVideoCallback(final VideoStartDelegate videoStartDelegate) {
        mVCV.setStartVideoCallback(videoStartDelegate);
    }

    public void setSavedContentVideoPosition(final int savedContentVideoPosition) {
        mSavedContentVideoPosition = savedContentVideoPosition;
    }

    public WSIVideoPlayerTextureView getVideoPlayerView() {
        return mVideoPlayer;
    }

    public void setIsNeedResumeVideoPlayer(boolean mIsNeedResumeVideoPlayer) {
        this.mIsNeedResumeVideoPlayer = mIsNeedResumeVideoPlayer;
    }

    public boolean isIsNeedResumeVideoPlayer() {
        return mIsNeedResumeVideoPlayer;
    }

    /**
     * Private
     **/
    private void reportAndResetAnalyticsEvent() {
        reportPercentagePlayed();
        mPlayingAgainAfterError = false;
    }

    /**
     * Example: position 30000 ms of 120000 ms gives 25.0. An unknown duration (<=0) with a
     * positive position gives 0, and position 0 or dragging gives -1, which suppresses the report.
     * During an ad the result is always 0.
     */
    private float getPercentPlayed() {
        float result = -1.0f;
        if (mVideoPlayer != null
            && !mDragging
            && !mIsAdDisplayed
        ) {
            long positionMilli = mVideoPlayer.getCurrentPosition();
            long durationMilli = mVideoPlayer.getDuration();
            if (durationMilli <= 0 && positionMilli > 0) {
                result = 0.0f;
            } else if (positionMilli > 0) {
                result = 100.0f * positionMilli / durationMilli;
            }
        }
        if (mIsAdDisplayed) {
            result = 0.0f;
        }
        return result;
    }

    private void initVideoPlayerView() {
        mIsAdDisplayed = false;

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot true, the returned view is this layout, so the ids below are looked up
        // among the inflated children.
        final View view = inflater.inflate(mVideoPlayerLayout, this, true);
        mVideoPlayer = ((WSIVideoPlayerTextureView) view.findViewById(R.id.video_player));

        // The controller and the player hold references to each other, so either one can drive the
        // other.
        mVCV = new VideoControllerView(getContext());
        mVCV.setAnchorView((ViewGroup)view.findViewById(R.id.video_player_media_controller_holder));
        mVCV.setMediaPlayer(mVideoPlayer);
        mVideoPlayer.setMediaControllerView(mVCV);

        mAdUiContainer = (ViewGroup) view.findViewById(R.id.ad_ui_container);

        mProgressBarView = view.findViewById(R.id.video_player_progress_bar);
        mVideoPlayerBgView = view.findViewById(R.id.video_player_bg_view);

        // The content counterpart of getAdProgress with the flag inverted, so the SDK sees content
        // time only while no ad is shown.
        mContentProgressProvider = new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                return !mIsAdDisplayed && mVideoDuration > 0
                        ? new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(), mVideoDuration)
                        : VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
        };

        // Listeners are attached last, so no callback arrives before every field above is set.
        mVideoPlayer.setPlayerStateChangeListener(this);
        mVideoPlayer.setOnPlaybackProgressListener(this);
        addOnAttachStateChangeListener(this);
    }

    /**
     * The ad callback list is iterated without a lock; the content set is iterated under the same
     * lock its register methods use.
     */
    private void doNotifyVideoCompleted() {
        if (mIsAdDisplayed) {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                callback.onEnded();
            }
        } else {
            synchronized (mOnContentCompleteListener) {
                for (OnContentCompleteListener onContentCompleteListener : mOnContentCompleteListener) {
                    onContentCompleteListener.onContentComplete();
                }
            }
        }
    }

    private void doNotifyVideoError() {
        if (mIsAdDisplayed) {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                callback.onError();
            }
        } else {
            synchronized (mOnContentErrorListener) {
                for (OnContentErrorListener onContentErrorListener : mOnContentErrorListener) {
                    onContentErrorListener.onContentError();
                }
            }
        }
    }

    private void doNotifyVideoResume() {
        if (mIsAdDisplayed) {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                callback.onResume();
            }
        }
    }

    private void doNotifyVideoPause() {
        if (mIsAdDisplayed) {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                callback.onPause();
            }
        }
    }

    /**
     * Passes the duration cached in state 2.
     */
    private void doNotifyMediaPlayerPrepared() {
        for (OnPreparedListener callback : mOnMediaPlayerPreparedListeners) {
            callback.onPrepared(mVideoDuration);
        }
    }

    private void doNotifyVideoPlay() {
        if (mIsAdDisplayed) {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                callback.onPlay();
            }
        }
    }

    private void logEvent(final String event) {
        if (AppConfigInfo.DEBUG) Log.d(TAG, event);
    }

    /**
     * Example label: guid g1, URL u, headline T and id H give
     * "g1|u|headlineTitle=T|headlineUniqueId=H", and 24.6% is sent as 25. The context must be a
     * MasterActivity or the cast throws. Resetting to -1 keeps the same progress from being
     * reported twice.
     */
    private void reportPercentagePlayed() {
        if (!shouldAnalyticsBeSkipped()) {
            final WSIApp wsiApp = ((MasterActivity) getContext()).getWSIApp();
            final StringBuilder labelSb = new StringBuilder(200);
            labelSb.append(mVideoGuid).append('|').append(mContentVideoUrl);
            if (!TextUtils.isEmpty(mHeadlineTitle)) {
                labelSb.append("|headlineTitle=").append(mHeadlineTitle);
            }
            if (!TextUtils.isEmpty(mHeadlineGuid)) {
                labelSb.append("|headlineUniqueId=").append(mHeadlineGuid);
            }
            final String label = labelSb.toString();
            wsiApp.getAnalyticsProvider().onVideoPlayed(label, mVideoTitle, Math.round(mPercentagePlayed));
            mVideoAnalyticsSent = true;
            mPercentagePlayed = -1.0f;
        }
    }

    /**
     * Skips when no content URL is set (null or empty) or when no progress has been recorded (-1).
     */
    private boolean shouldAnalyticsBeSkipped() {
        return TextUtils.isEmpty(mContentVideoUrl)
                || mPercentagePlayed < 0.0f;
    }

    private void setVideoPlayerLayout(final AttributeSet attrs) {
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.WSIVideoPlayerWithAdPlayback, 0, 0);
        // Reads the first attribute of the styleable array, using LAYOUT_DEFAULT when it is
        // absent.
        final int videoPlayerLayout = typedArray.getInt(0, LAYOUT_DEFAULT);

        switch (videoPlayerLayout) {
            case LAYOUT_DEFAULT:
                mVideoPlayerLayout = R.layout.video_player_with_advertising;
                break;
            case LAYOUT_VIDEO_AT_THE_TOP:
                mVideoPlayerLayout = R.layout.video_player_with_advertising_player_at_the_top;
                break;
        }
        // The TypedArray must be recycled once the value has been read.
        typedArray.recycle();
    }

    private void disablePlaybackControls() {
        // Hiding and then clearing the anchor detaches the controller from the layout until
        // enablePlaybackControls anchors it again.
        mVCV.hide();
        mVCV.setAnchorView(null);
    }

    private void enablePlaybackControls() {
        // Goes through the disabled state first, so the controller is always re-anchored from a
        // hidden, detached start.
        disablePlaybackControls();
        mVCV.setAnchorView((ViewGroup)findViewById(R.id.video_player_media_controller_holder));
    }
}
