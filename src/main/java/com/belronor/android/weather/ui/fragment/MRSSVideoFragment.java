/*
 * Video player screen for a single item, driven by fragment arguments. initializeContent reads the
 * video URL and metadata from the arguments and pops the back stack when the arguments or the URL
 * are missing; otherwise it sets up the background, metadata bar, close button and player layout.
 * The VideoPlayerController is created right away, or after the media permission is granted when
 * the URI needs one. The background image always reaches the ImageView through a
 * MSG_SET_BACKGROUND_IMAGE message on mUiThreadHandler, whether the bitmap came from the provider
 * callback or from the theme fallback. Saving state pauses the ad or the content and sets
 * isPlayerNeedsToResume, which the next onResume uses once to resume the same one.
 */
package com.belronor.android.weather.ui.fragment;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belronor.android.framework.app.settings.AppConfigInfo;
import com.belronor.android.framework.app.settings.skin.BackgroundImage;
import com.belronor.android.framework.app.settings.ui.WSIAppUiSettings;
import com.belronor.android.framework.app.ui.UITheme;
import com.belronor.android.framework.app.ui.fragment.WSIAppFragment;
import com.belronor.android.framework.app.ui.widget.cards.CardUtil;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.framework.utils.PermissionUtils;
import com.belronor.android.framework.utils.UIUtils;
import com.belronor.android.weather.R;
import com.belronor.android.weather.app.settings.skin.WeatherAppSkinSettings;
import com.belronor.android.weather.ui.BackgroundImageProvider;
import com.belronor.android.weather.ui.SplashScreenController;
import com.belronor.android.weather.ui.videoplayer.OnPreparedListener;
import com.belronor.android.weather.ui.videoplayer.WSIVideoPlayerWithAdPlayback;

public class MRSSVideoFragment extends WSIAppFragment
        implements BackgroundImageProvider.BackgroundImageBuildCallback
        , OnPreparedListener
        , Handler.Callback{

    private static final String TAG = MRSSVideoFragment.class.getClass().getName();
    /**
     * Message code that handleMessage handles itself; any other code goes to the superclass.
     */
    private static final int MSG_SET_BACKGROUND_IMAGE = 0x1001;

    private String                          mVideoURL;
    private String                          mVideoAdsURL;
    private String                          mTitle;
    private String                          mVideoGuid;
    private String                          mGuid;
    private ImageView                       mBackgroundImage;
    private VideoPlayerController           mVPController;
    private WSIVideoPlayerWithAdPlayback    mWsiVideoPlayerWithAdPlayback;
    /**
     * Records whether an ad was playing when stopPlayVideo last ran; startPlayVideo resumes the ad
     * when true and the content otherwise.
     */
    private boolean                         isAdPlaying = false;
    /**
     * Set on state save after playback is paused; the next onResume clears it and restarts
     * playback.
     */
    private boolean                         isPlayerNeedsToResume = false;
    /**
     * Assigned in initMetadata; onPrepared shows it for live content.
     */
    private ViewGroup                       mMetadataBar;
    /**
     * Shown by initMetadata for live arguments, then shown or hidden by onPrepared according to
     * the reported duration.
     */
    private TextView                        mLiveLabel;

    @Override
    protected DestinationEndPoint getScreenId() {
        return DestinationEndPoint.VIDEO_PLAYER;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_video_player;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stopPlayVideo();
        isPlayerNeedsToResume = true;

    }

    @Override
    public void onResume(){
        super.onResume();
        // The host's splash screen is hidden on each resume whenever the activity implements
        // SplashScreenController.
        if(getActivity() instanceof SplashScreenController){
            SplashScreenController ssc = (SplashScreenController)getActivity();
            ssc.hideSplash();
        }

        if (isPlayerNeedsToResume) {
            isPlayerNeedsToResume = false;
            startPlayVideo();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        initLayoutForScreenOrientation(newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        super.initializeContent(inflater, content);
        // With no arguments, or an empty video URL, there is nothing to play, so the screen pops
        // itself and skips all view setup; the player fields then stay null.
        if(getArguments() == null){
            mComponentsProvider.getNavigator().popBackStack();
            return;
        }

        mVideoURL = getArguments().getString("param_video_url");
        if(TextUtils.isEmpty(mVideoURL)){
            mComponentsProvider.getNavigator().popBackStack();
            return;
        }

        // Bundle.getLong returns 0 for a missing key, so playback then starts from the beginning.
        Long savedVideoPosition = getArguments().getLong("param_video_saved_position");
        mVideoGuid = getArguments().getString("param_video_guid");
        mVideoAdsURL = getArguments().getString("param_ads_video_url");
        mTitle = getArguments().getString("param_multi_graphic_headline_title");
        mGuid = getArguments().getString("param_headline_guid");

        initBackgroundImage(content);
        initMetadata(content);
        initBackButton(content);

        // Must be set before initLayoutForScreenOrientation, because the portrait and landscape
        // helpers look up views through mFragmentView.
        mFragmentView = content;
        mWsiVideoPlayerWithAdPlayback = (WSIVideoPlayerWithAdPlayback) content.findViewById(R.id.fragment_video_player_content);
        // Prepared events call onPrepared, which sets the live label from the media duration.
        mWsiVideoPlayerWithAdPlayback.registerOnMediaPlayerPreparedListener(this);

        initLayoutForScreenOrientation(getResources().getConfiguration().orientation);

        // When the URI needs a media permission, creating the player waits for
        // onRequestPermissionsResult; otherwise it is built now and starts at the saved position.
        if (PermissionUtils.isUriRequiresMediaPermission(Uri.parse(mVideoURL), mWsiApp)) {
            PermissionUtils.checkMediaPermissions(this, 42);
        } else {
            initVideoPlayer(content, mVideoURL, mVideoAdsURL, mTitle, mVideoGuid, savedVideoPosition);
        }

    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults){
        // Only the first grant result is checked. On a grant the player starts at position 0
        // rather than the saved position; on a denial no player is built, mVPController stays
        // null, and pause and resume do nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            initVideoPlayer(mFragmentView, mVideoURL, mVideoAdsURL, mTitle, mVideoGuid, 0);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            case MSG_SET_BACKGROUND_IMAGE:
                if (AppConfigInfo.DEBUG) Log.d(mTag, "handleMessage :: set background image (MSG_SET_BACKGROUND_IMAGE)");
                // A fresh drawable from the constant state, made mutable, is set, so changes to it
                // do not reach other drawables that share that state.
                Drawable bgImage = ((Drawable) msg.obj).getConstantState().newDrawable().mutate();
                // The message can run after the view is gone, so the image is applied only while
                // the fragment view and the ImageView exist.
                if (bgImage != null && getView() != null && mBackgroundImage != null) {
                    // View.setBackground exists from API level 16; older devices use the
                    // deprecated setBackgroundDrawable.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        mBackgroundImage.setBackground(bgImage);
                    } else {
                        mBackgroundImage.setBackgroundDrawable(bgImage);
                    }
                }
                break;
            default:
                result = super.handleMessage(msg);
        }
        return result;
    }

    @Override
    public void onCacheImageReady(final Bitmap bitmapImage) {
        if (bitmapImage != null) {
            // A null bitmap is ignored and the current background stays. Otherwise the drawable
            // goes through mUiThreadHandler and is applied in handleMessage, not in this callback.
            Message.obtain(mUiThreadHandler, MSG_SET_BACKGROUND_IMAGE, new BitmapDrawable(getResources(), bitmapImage)).sendToTarget();
        }
    }

    @Override
    public void onPrepared(long duration) {
        // A duration of zero or less is taken as live content, so the metadata bar and live label
        // are shown. A positive duration hides the live label even when the is_live argument had
        // shown it.
        if (duration <= 0) {
            mMetadataBar.setVisibility(View.VISIBLE);
            mLiveLabel.setVisibility(View.VISIBLE);
        } else {
            mLiveLabel.setVisibility(View.GONE);
        }

    }

    private void initVideoPlayer(View rootView, String videoURL, String videoAdsURL, String title, String guid,
                                 long startVideoPosition) {
        mWsiVideoPlayerWithAdPlayback.getVideoPlayerView();

        mComponentsProvider.getAutoPlayVideoPlayer();
        // The ads URL comes before the content URL in the constructor, the same order the base
        // headline fragment uses.
        mVPController = new VideoPlayerController(mWsiVideoPlayerWithAdPlayback, videoAdsURL, videoURL, title, guid, startVideoPosition, true);
        mVPController.setConentHeadlineInfo(mTitle, mGuid, mVideoGuid);
    }

    private void initBackgroundImage(View content) {
        mBackgroundImage = (ImageView) content.findViewById(R.id.video_player_fragment_bg);

        // This fragment is passed as the build callback. A null result falls back to a themed
        // bitmap built from the theme's main background resource, or -1 when the theme has none,
        // and from the skin background color.
        Bitmap bg = mComponentsProvider.getBackgroundImageProvider().getBackgroundImage(mWsiApp, 2, this);
        if (bg == null) {
            UITheme uiTheme = mWsiApp.getSettingsManager().getSettings(WSIAppUiSettings.class).getUITheme();
            BackgroundImage bgImage = uiTheme.getMainBackgroundImageInfo(mWsiApp);
            int backgroundColor = mWsiApp.getSettingsManager().getSettings(WeatherAppSkinSettings.class).getBackgroundColor();
            int i = (bgImage != null) ? bgImage.imageResourceId : -1;
            bg = uiTheme.getMainBackgroundBitmap(getContext(), i, backgroundColor);
        }

        // Even a provider bitmap is applied through the handler; if onCacheImageReady also
        // delivers a bitmap, its message sets the background again.
        Message.obtain(mUiThreadHandler, MSG_SET_BACKGROUND_IMAGE, new BitmapDrawable(mWsiApp.getResources(), bg)).sendToTarget();
    }

    private void initLayoutForScreenOrientation(int screenOrientation) {
        switch(screenOrientation){
            case Configuration.ORIENTATION_PORTRAIT:
                if(AppConfigInfo.DEBUG) Log.d(TAG,"initLayoutForScreenOrientation :: ORIENTATION_PORTRAIT");
                initPortraitView();
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if(AppConfigInfo.DEBUG) Log.d(TAG,"initLayoutForScreenOrientation :: ORIENTATION_LANDSCAPE");
                initLandscapeView();
                break;
            default:
                break;

        }
    }

    private void initLandscapeView() {
        mFragmentView.findViewById(R.id.video_player_fragment_close_button).setVisibility(View.GONE);
        mFragmentView.findViewById(R.id.video_player_fragment_metadata_bar).setVisibility(View.GONE);
        // The player's layout params are cast to RelativeLayout params, so its parent must be a
        // RelativeLayout. Landscape makes the player fill its parent on black, with the close
        // button and metadata bar hidden.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mWsiVideoPlayerWithAdPlayback.getLayoutParams();
        lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        mWsiVideoPlayerWithAdPlayback.setLayoutParams(lp);
        mWsiVideoPlayerWithAdPlayback.setBackgroundColor(getContext().getResources().getColor(android.R.color.black));
        mBackgroundImage.setImageResource(R.color.black);
    }

    private void initPortraitView() {
        // The close button shows only when there is no page header, as in the base headline
        // fragment's back button.
        int i = hasPageHeader() ? View.GONE : View.VISIBLE;
        mFragmentView.findViewById(R.id.video_player_fragment_close_button).setVisibility(i);
        mFragmentView.findViewById(R.id.video_player_fragment_metadata_bar).setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mWsiVideoPlayerWithAdPlayback.getLayoutParams();
        // Portrait gives the player back its content height and a transparent background, undoing
        // the landscape settings.
        lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        mWsiVideoPlayerWithAdPlayback.setLayoutParams(lp);
        mWsiVideoPlayerWithAdPlayback.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
        mBackgroundImage.setImageResource(R.color.transparent);
    }

    private void initBackButton(View content) {
        content.findViewById(R.id.video_player_fragment_close_button).setOnClickListener(new UIUtils.OnClickListener() {
            @Override
            public void onClickDelay(View v) {
                mComponentsProvider.getNavigator().popBackStack();
            }
        });
    }

    private void initMetadata(View content) {
        String title = getArguments().getString("param_multi_graphic_headline_title");

        mMetadataBar = (ViewGroup) content.findViewById(R.id.video_player_fragment_metadata_bar);

        if (!TextUtils.isEmpty(title)) {
            TextView titleView = (TextView) content.findViewById(R.id.video_title);
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }

        // -1 means no date argument, and the timestamp view then keeps the visibility set in its
        // layout.
        long dateMillis = getArguments().getLong("param_multi_graphic_headline_date_time", -1L);
        TextView tvTimestamp = (TextView) content.findViewById(R.id.video_timestamp);
        if (dateMillis != -1) {
            tvTimestamp.setText(CardUtil.formatTime(getContext(), dateMillis, true));
            tvTimestamp.setVisibility(View.VISIBLE);
        }

        // Presence of the key decides, not its value, so a key holding null still makes the
        // description view visible with empty text.
        if (getArguments().containsKey("param_multi_graphic_headline_description")) {
            String description = getArguments().getString("param_multi_graphic_headline_description");
            TextView videoDescription = (TextView) content.findViewById(R.id.video_description);
            videoDescription.setText(description);
            videoDescription.setVisibility(View.VISIBLE);
        }

        mLiveLabel = (TextView) content.findViewById(R.id.video_live_label);
        boolean isLiveContent = getArguments().getBoolean("param_multi_graphic_headline_is_live", false);
        // Live content shows the label and hides the timestamp even when a date was given.
        if (isLiveContent) {
            mLiveLabel.setVisibility(View.VISIBLE);
            tvTimestamp.setVisibility(View.GONE);
        }
    }

    private void stopPlayVideo() {
        if (mVPController != null) {
            // Read again on each pause, so the next resume follows whatever was playing at the
            // most recent save.
            isAdPlaying = mVPController.isAdPlaying();
            if (isAdPlaying) {
                if (mVPController.getAdsManager() != null) {
                    mVPController.getAdsManager().pause();
                }
            } else {
                //save position video and then pause
                mVPController.savePosition();
                mVPController.getVideoPlayerWithAdPlayback().pauseContentForAdPlayback();
                // Marking content for resume here makes startPlayVideo resume it only after it was
                // paused by this method.
                mVPController.getVideoPlayerWithAdPlayback().setIsNeedResumeVideoPlayer(true);

            }
        }
    }

    private void startPlayVideo() {

        //if ad is playing
        if (isAdPlaying) {
            if (mVPController != null && mVPController.getAdsManager() != null) {
                //resume ad
                mVPController.getAdsManager().resume();
            }
            //if ad isn't playing
        } else if (mVPController != null) {
            // resume video
            WSIVideoPlayerWithAdPlayback videoPlayerWithAdPlayback = mVPController.getVideoPlayerWithAdPlayback();
            // Content resumes only when the need-resume mark is set; otherwise the player is left
            // as it is.
            if (videoPlayerWithAdPlayback.isIsNeedResumeVideoPlayer()) {
                videoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
            }
        }
    }
}
