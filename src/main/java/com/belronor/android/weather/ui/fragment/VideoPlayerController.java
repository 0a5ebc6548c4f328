/*
 * Couples a video player with the IMA SDK so an ad can run before the content. The constructor
 * registers for the player's content-complete and start callbacks, sets the content path and
 * resume position, and creates the ads loader. If asked to start, it then either requests an ad or
 * starts the content. An ad request leads to onAdsManagerLoaded, which initialises the manager;
 * its LOADED event starts the ad and CONTENT_PAUSE_REQUESTED pauses the content.
 * CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED or an error put the content path back and resume it,
 * while mActiveRequest and mIsAdPlaying block a second request while one is pending or an ad is
 * running.
 */
package com.belronor.android.weather.ui.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.belronor.android.framework.app.settings.AppConfigInfo;
import com.belronor.android.weather.ui.videoplayer.OnContentCompleteListener;
import com.belronor.android.weather.ui.videoplayer.VideoStartDelegate;
import com.belronor.android.weather.ui.videoplayer.WSIVideoPlayerWithAdPlayback;

class VideoPlayerController implements AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener,
        AdEvent.AdEventListener, OnContentCompleteListener, VideoStartDelegate {
    private WSIVideoPlayerWithAdPlayback mVideoPlayerWithAdPlayback;

    private ImaSdkFactory mSdkFactory;
    private AdsLoader mAdsLoader;
    private String mVideoUrl;
    private String mAdUrl;
    private AdsRequest mActiveRequest;
    private AdsManager mAdsManager;
    private AdDisplayContainer mAdDisplayContainer;
    /**
     * Stays true until an ad has been requested. requestAds clears it, so later startVideo calls
     * let the content play directly.
     */
    private boolean mAdRequestNeeded = true;
    private boolean mIsAdPlaying;
    /**
     * A positive value is handed to the player as the saved content position before any ad
     * request.
     */
    private long mStartVideoPosition;

    private static final String TAG = VideoPlayerController.class.getName();

    VideoPlayerController(WSIVideoPlayerWithAdPlayback videoPlayerWithAdPlayback, String adURL, String videoPath,
                          String videoTitle, String videoGuid, long startVideoPosition, boolean startVideoPlaying) {
        mVideoPlayerWithAdPlayback = videoPlayerWithAdPlayback;
        mVideoPlayerWithAdPlayback.registerOnContentCompleteListener(this);
        mVideoPlayerWithAdPlayback.setStartVideoCallback(this);
        mVideoPlayerWithAdPlayback.setIsNeedResumeVideoPlayer(false);

        mVideoUrl = videoPath;
        mAdUrl = adURL;
        mIsAdPlaying = false;
        mStartVideoPosition = startVideoPosition;

        setContentVideoTitleGuid(videoPath, videoTitle, videoGuid);
        // The resume position is restored after the content path is set (which starts a new video
        // at 0) and before any ad request. mAdRequestNeeded is already true, so a resumed video
        // still shows an ad.
        if (mStartVideoPosition > 0) {
            mAdRequestNeeded = true;
            mVideoPlayerWithAdPlayback.setSavedContentVideoPosition((int) mStartVideoPosition);
        }
        initAdsLoader(videoPlayerWithAdPlayback.getContext());

        if (startVideoPlaying) {
            // With no ad URL the content starts straight away, even though an ad is still due.
            if (mAdRequestNeeded && !TextUtils.isEmpty(adURL)) {
                requestAds();
            } else {
                mVideoPlayerWithAdPlayback.startVideo();
            }
        }
    }

    WSIVideoPlayerWithAdPlayback getVideoPlayerWithAdPlayback() {
        return mVideoPlayerWithAdPlayback;
    }

    AdsManager getAdsManager() {
        return mAdsManager;
    }

    public void setAdRequestNeeded(boolean adRequestNeeded) {
        mAdRequestNeeded = adRequestNeeded;
    }

    public boolean isAdPlaying() {
        return mIsAdPlaying;
    }

    void setContentVideoTitleGuid(String videoPath, String videoTitle, String videoGuid) {
        mVideoUrl = videoPath;
        mVideoPlayerWithAdPlayback.setContentVideoPath(videoPath, videoTitle, videoGuid);
    }

    void setConentHeadlineInfo(String headlineTitle, String headlineGuid, String videoGuid) {
        mVideoPlayerWithAdPlayback.setContentHeadlineInfo(headlineTitle, headlineGuid, videoGuid);
    }

    void setVideoPath(String videoPath) {
        mVideoUrl = videoPath;
    }

    void savePosition() {
        mVideoPlayerWithAdPlayback.savePosition();
    }

    public void requestAds() {
        requestAds(mAdUrl);
    }

    /**
     * The player calls this before it starts content. It returns true when an ad request takes
     * over the start, and false to let the content play.
     */
    @Override
    public boolean startVideo() {
        if (mAdRequestNeeded) {
            requestAds();
            return true;
        }
        return false;
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // A failed ad drops the pending request and points the player back at the content, so the
        // content resumes.
        mActiveRequest = null;
        mIsAdPlaying = false;
        mVideoPlayerWithAdPlayback.setVideoPlayerPath(mVideoUrl);
        mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
    }

    @Override
    public void onContentComplete() {
        // Passes the player's content-complete signal on to the ads loader.
        mAdsLoader.contentComplete();
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {

        mAdsManager = adsManagerLoadedEvent.getAdsManager();
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);
        // After init, the manager's LOADED event is handled in onAdEvent, which starts the ad.
        mAdsManager.init();
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        // Any ad event clears the pending request, so after that requestAds is refused only while
        // mIsAdPlaying is true.
        mActiveRequest = null;
        switch (adEvent.getType()) {

            case LOADED:
                if (mAdsManager != null) {
                    mAdsManager.start();
                }
                break;


            case STARTED:
                mIsAdPlaying = true;
                break;

            case CONTENT_PAUSE_REQUESTED:
                // AdEventType.CONTENT_PAUSE_REQUESTED is fired immediately before a video
                // ad is played.
                if (mVideoPlayerWithAdPlayback != null) {
                    mVideoPlayerWithAdPlayback.pauseContentForAdPlayback();
                }
                break;

            case CONTENT_RESUME_REQUESTED:
                // AdEventType.CONTENT_RESUME_REQUESTED is fired when the ad is ready for
                // you to resume video playback.
                mActiveRequest = null;
                mIsAdPlaying = false;
                // Ads play through the same player, so the content path is set again before the
                // content resumes.
                mVideoPlayerWithAdPlayback.setVideoPlayerPath(mVideoUrl);
                mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
                removePlayPauseOnAdTouch();
                break;
            case PAUSED:
                mIsAdPlaying = false;
                break;

            case RESUMED:
                mIsAdPlaying = true;
                break;

            case LOG:
                if (AppConfigInfo.DEBUG) {
                    Log.d(TAG, "onAdEvent :: LOG " + adEvent.getAdData());
                }

                //handle ad loading error
                if ("adLoadError".equals(adEvent.getAdData().get("type"))) {
                    if (mAdsManager != null) {
                        mAdsManager.destroy();
                        mAdsManager = null;
                        mIsAdPlaying = false;

                        mVideoPlayerWithAdPlayback.setVideoPlayerPath(mVideoUrl);
                        mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
                    }
                }
                break;
            case ALL_ADS_COMPLETED:
                // mAdsManager is set to null after destroy, so a repeated completion event does
                // nothing.
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                    mIsAdPlaying = false;

                    mVideoPlayerWithAdPlayback.setVideoPlayerPath(mVideoUrl);
                    mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
                }
                break;
            default:
                if (AppConfigInfo.DEBUG) {
                    Log.d(TAG, "onAdEvent :: unknown state [" + adEvent.getType() + "]");
                }
                break;
        }
    }

    private void requestAds(String adTagUrl) {
        // Refused while a request is pending or an ad is playing. Each accepted call builds a
        // fresh display container and request bound to this player and its ad UI container, and
        // clears mAdRequestNeeded.
        if (mActiveRequest == null && !mIsAdPlaying) {
            // Since we're switching to a new video, tell the SDK the previous video
            // is finished.
            mAdsLoader.contentComplete();

            mAdDisplayContainer = mSdkFactory.createAdDisplayContainer();
            mAdDisplayContainer.setPlayer(mVideoPlayerWithAdPlayback);
            mAdDisplayContainer.setAdContainer(mVideoPlayerWithAdPlayback.getAdUiContainer());

            // Create an AdsRequest object and request ads from the ad server.
            mActiveRequest = mSdkFactory.createAdsRequest();
            mActiveRequest.setAdDisplayContainer(mAdDisplayContainer);
            // The progress provider lets the SDK follow the content's playback position.
            mActiveRequest.setContentProgressProvider(mVideoPlayerWithAdPlayback.getContentProgressProvider());
            mActiveRequest.setAdTagUrl(adTagUrl);

            mAdsLoader.requestAds(mActiveRequest);
            mAdRequestNeeded = false;

        } else {
            if (AppConfigInfo.DEBUG) {
                Log.w(TAG, "requestAds :: redundant request called");
            }
        }
    }

    @Deprecated()
    private void setPlayPauseOnAdTouch() {
        mVideoPlayerWithAdPlayback.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean res = false;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mIsAdPlaying) {
                        mAdsManager.pause();
                    } else {
                        mAdsManager.resume();
                    }
                    res = true;
                }
                return res;
            }
        });
    }

    /**
     * Removes any touch listener from the player once the content resumes.
     */
    private void removePlayPauseOnAdTouch() {
        mVideoPlayerWithAdPlayback.setOnTouchListener(null);
    }

    private void initAdsLoader(Context context) {
        // This object receives both load results and load errors. requestAds uses mSdkFactory and
        // mAdsLoader, so this must run in the constructor before any request.
        mSdkFactory = ImaSdkFactory.getInstance();
        mAdsLoader = mSdkFactory.createAdsLoader(context);
        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(this);
    }
}
