/*
 * Base fragment for headline screens that host a video player with ad playback, a collapsible
 * description, a back button and a layout for each orientation. initVideoPlayerView builds the
 * VideoPlayerController from the URL and title fields, so those fields must be set before it runs.
 * stopPlayVideo and startPlayVideo share mIsAdShown and the player's need-resume flag, so a resume
 * restarts whichever of ad or content was paused. onSaveInstanceState pauses playback and sets
 * isPlayerNeedsToResume, and the next onResume uses that flag once to restart playback. Content
 * completion and content errors only record in mIsConnectionInterrupted whether the network was
 * unavailable.
 */
package com.belronor.android.weather.ui.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belronor.android.framework.app.settings.AppConfigInfo;
import com.belronor.android.framework.app.ui.fragment.WSIAppFragment;
import com.belronor.android.framework.app.ui.widget.VerticalTranslateAnimationView;
import com.belronor.android.framework.app.ui.widget.cards.CardUtil;
import com.belronor.android.framework.utils.ServiceUtils;
import com.belronor.android.framework.utils.UIUtils;
import com.belronor.android.framework.utils.Ui;
import com.belronor.android.weather.R;
import com.belronor.android.weather.app.settings.skin.WeatherAppSkinSettings;
import com.belronor.android.weather.ui.videoplayer.OnContentCompleteListener;
import com.belronor.android.weather.ui.videoplayer.OnContentErrorListener;
import com.belronor.android.weather.ui.videoplayer.WSIVideoPlayerWithAdPlayback;

public abstract class AbstractVideoHeadlineFragment extends WSIAppFragment
        implements OnContentCompleteListener, OnContentErrorListener {

    protected static final double MIN_VISIBLE_PART = 0.9;
    /**
     * Line count the collapsed description is held to; a text that needs more lines gets the
     * more/less toggle, and collapsing restores this limit.
     */
    protected static final int DESCRIPTION_MAX_LINES = 3;

    /**
     * Created in initVideoPlayerView and null until then, so the stop and start methods check it
     * before each use.
     */
    protected VideoPlayerController mVPController;

    /**
     * Set by stopPlayVideo to whether an ad was playing when playback was paused; startPlayVideo
     * reads it to choose between resuming the ad and resuming content.
     */
    protected boolean mIsAdShown;
    protected boolean isSmoothTransition = false;

    protected String mAdURL    ;
    protected String mVideoUrl;
    protected String mVideoTitle;
    protected String mVideoGuid;
    protected String mTitle;
    protected String mDescription;
    protected String mGuid;
    /**
     * True when the network was unavailable at the moment content finished or failed;
     * onContentComplete and onContentError overwrite it each time.
     */
    protected boolean mIsConnectionInterrupted;
    /**
     * Set when state is saved and playback paused, then cleared by the next onResume, which
     * restarts playback; a resume with no save before it leaves playback alone.
     */
    protected boolean isPlayerNeedsToResume = false;
    protected WSIVideoPlayerWithAdPlayback mMultiGraphicVideoPlayer;

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        // Only portrait and landscape change the layout; any other orientation value falls to the
        // default case and leaves the views as they are.
        initLayoutForScreenOrientation(newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Playback is paused at save time, and the flag below tells onResume to restart it; a save
        // that is never followed by a resume leaves the player paused.
        stopPlayVideo();
        isPlayerNeedsToResume = true;
    }

    @Override
    public void onResume(){
        super.onResume();
        if (isPlayerNeedsToResume) {
            isPlayerNeedsToResume = false;
            startPlayVideo();
        }
    }

    @Override
    public void onContentComplete() {
        if(AppConfigInfo.DEBUG) Log.d(mTag, "onContentComplete :: multi graphic headline content complete");
        // Only records connectivity at completion; nothing here replays or restarts the content.
        mIsConnectionInterrupted = !ServiceUtils.isNetworkAvailable(mWsiApp);
    }

    @Override
    public void onContentError() {
        if(AppConfigInfo.DEBUG) Log.e(mTag, "onContentError :: multi graphic headline content error");
        mIsConnectionInterrupted = !ServiceUtils.isNetworkAvailable(mWsiApp);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The player is null when initVideoPlayerView was never called (a screen without its video).
        if (mMultiGraphicVideoPlayer != null) {
            // Removes the completion listener that initVideoPlayerView registered on this player.
            mMultiGraphicVideoPlayer.unRegisterOnContentCompleteListener(this);
        }
    }


    protected void initSkinSettings(View rootView) {
        mWsiApp.getSettingsManager().getSettings(WeatherAppSkinSettings.class).getMultiGraphicHeadlinesSkin();
    }

    protected void initLayoutForScreenOrientation(int screenOrientation) {
        switch(screenOrientation){
            case Configuration.ORIENTATION_PORTRAIT:
                if(AppConfigInfo.DEBUG) Log.d(mTag,"initLayoutForScreenOrientation :: ORIENTATION_PORTRAIT");
                initPortraitView();
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if(AppConfigInfo.DEBUG) Log.d(mTag,"initLayoutForScreenOrientation :: ORIENTATION_LANDSCAPE");
                initLandscapeView();
                break;
            default:
                break;

        }
    }

    protected void stopPlayVideo(){
        if (mVPController != null) {
            // Reset first, so a controller without an ads manager is treated as content-only and
            // its content is paused below.
            mIsAdShown = false;
            if (mVPController.getAdsManager() != null) {
                // The ad is paused, and mIsAdShown records whether it was playing; content that
                // plays after the ad is paused below.
                mIsAdShown = mVPController.isAdPlaying();
                //pause ad
                mVPController.getAdsManager().pause();
            }
            // When no ad was playing, the player is marked to resume before content is paused;
            // startPlayVideo checks that mark before resuming content, so content that was never
            // paused here is not resumed.
            if (!mIsAdShown) {
                if (mMultiGraphicVideoPlayer != null) {
                    mMultiGraphicVideoPlayer.setIsNeedResumeVideoPlayer(true);
                }
                //pause video
                mVPController.getVideoPlayerWithAdPlayback().pauseContentForAdPlayback();
            }
        }
    }

    protected void startPlayVideo(){
        //if ad is playing
        if (mIsAdShown) {
            if (mVPController != null && mVPController.getAdsManager() != null) {
                //resume ad
                mVPController.getAdsManager().resume();
            }
        //if ad isn't playing
        } else {
            // The player field is null when initVideoPlayerView was never called.
            if (mMultiGraphicVideoPlayer != null && mMultiGraphicVideoPlayer.isIsNeedResumeVideoPlayer()) {
                //resume video
                mMultiGraphicVideoPlayer.resumeContentAfterAdPlayback();
            }
        }
    }

    protected void initBackButton(View content) {
        // With a page header the close button is hidden and gets no listener; otherwise a tap pops
        // the navigator's back stack.
        View back = content.findViewById(R.id.configuration_screen_header_close_button);
        if (hasPageHeader()) {
            back.setVisibility(View.GONE);
        } else {
            back.setOnClickListener(new UIUtils.OnClickListener() {
                @Override
                public void onClickDelay(View v) {
                    mComponentsProvider.getNavigator().popBackStack();
                }
            });
        }
    }

    protected void initVideoPlayerView(View rootView) {
        // The looked-up view is used without a null check, so the root view's layout must contain
        // this player id.
        mMultiGraphicVideoPlayer = Ui.viewById(rootView, R.id.multi_graphic_video_player);
        mMultiGraphicVideoPlayer.getVideoPlayerView();

        mComponentsProvider.getAutoPlayVideoPlayer();

        // The video starts where its inline play was (param_video_saved_position), else from the
        // beginning. The URL and title fields must be set before this call.
        mVPController = new VideoPlayerController(mMultiGraphicVideoPlayer, mAdURL, mVideoUrl, mVideoTitle, mVideoGuid,
                getArguments().getLong("param_video_saved_position"), true);
        // Passes the headline title and headline guid to the controller together with the video
        // guid.
        mVPController.setConentHeadlineInfo(mTitle, mGuid, mVideoGuid);

        // Registering this fragment is what makes onContentComplete run for this player;
        // onDestroyView removes the registration.
        mMultiGraphicVideoPlayer.registerOnContentCompleteListener(this);

    }

    protected void initMultiGraphicHeadlinesDescription(final View rootView, String title, final String description) {
        // Title
        TextView titleView = (TextView) rootView.findViewById(R.id.configuration_screen_header_title);
        titleView.setText(title);
        //Description
        View multiGraphicHeadlineDescriptionHolder = rootView.findViewById(R.id.multi_graphic_headline_description_holder);
        // A null or empty description hides the whole holder, and the more/less button is then
        // never set up.
        if (TextUtils.isEmpty(description)) {
            multiGraphicHeadlineDescriptionHolder.setVisibility(View.GONE);
        } else {


            final TextView multiGraphicHeadlineDescriptionView =
                    (TextView) rootView.findViewById(R.id.multi_graphic_headline_description);
            final TextView multiGraphicHeadlineDescriptionViewScroll =
                    (TextView) rootView.findViewById(R.id.multi_graphic_headline_description_scroll);

            final VerticalTranslateAnimationView scrollView = (VerticalTranslateAnimationView) rootView.findViewById(
                    R.id.multi_graphic_headline_description_scroll_view);

            final ListView listView = (ListView) rootView.findViewById(
                    R.id.multi_graphic_headline_view);

            multiGraphicHeadlineDescriptionView.setText(description);
            // Both text views get the same text; the plain one is the view that gets measured and
            // has its line limit changed when toggled.
            multiGraphicHeadlineDescriptionViewScroll.setText(description);

            final TextView expandCollapse = (TextView) rootView.findViewById(R.id.more_less_button);

            // Width available to the text is the screen width minus the description padding on
            // each side; for example, a 1080 px screen with 16 px padding gives 1080 - 16 - 16 =
            // 1048 px.
            final int screenWidth = CardUtil.getScreenWidthPixels()
                    - getResources().getDimensionPixelSize(R.dimen.multi_graphic_headline_description_padding)
                    - getResources().getDimensionPixelSize(R.dimen.multi_graphic_headline_description_padding);

            //We need to wait view pass phase in two pass layout that he can calculate height lines for text
            multiGraphicHeadlineDescriptionViewScroll.post(new Runnable() {


                @Override
                public void run() {

                    // The field mDescription is measured against that width. When it needs more
                    // than DESCRIPTION_MAX_LINES lines, the toggle shows the underlined "more"
                    // label and gets a click listener.
                    if (CardUtil.isBiggerNumLineText(screenWidth, mDescription, DESCRIPTION_MAX_LINES,
                            multiGraphicHeadlineDescriptionView)) {

                        setUnderlinedTextMore(expandCollapse);

                        expandCollapse.setVisibility(View.VISIBLE);
                        expandCollapse.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                toggleDescription(rootView, expandCollapse, scrollView, multiGraphicHeadlineDescriptionView, listView);
                            }
                        });
                    } else { //descr is visible fully
                        expandCollapse.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    protected void toggleDescription(View rootView, TextView expandCollapse,
                                     VerticalTranslateAnimationView scrollView, TextView multiGraphicHeadlineDescriptionView,
                                     ListView listView) {

        // The collapsed state is read from the button's label, so the label text is the only
        // record of the state. Expanding removes the line limit and lets the scroll view scroll
        // with a fading edge.
        if (isCollapsed(expandCollapse)) {
            setUnderlinedTextLess(expandCollapse);
            multiGraphicHeadlineDescriptionView.setMaxLines(Integer.MAX_VALUE);
            scrollView.setScrollingEnabled(true);
            scrollView.setVerticalFadingEdgeEnabled(true);

        } else {

            // Collapsing restores the line limit and scrolls back to the top before scrolling is
            // turned off, so the text is not left scrolled partway down.
            setUnderlinedTextMore(expandCollapse);
            multiGraphicHeadlineDescriptionView.setMaxLines(DESCRIPTION_MAX_LINES);
            scrollView.scrollTo(0, 0);
            scrollView.setScrollingEnabled(false);
            scrollView.setVerticalFadingEdgeEnabled(false);
        }
    }

    protected boolean isCollapsed(TextView expandCollapse) {

        // toString drops the underline span, so the label set by setUnderlinedTextMore still
        // equals the plain "more" string and counts as collapsed.
        return expandCollapse.getText().toString().equals(
                getContext().getResources().getString(R.string.multigraphics_more_button));
    }


    protected void initLandscapeView(){
        // Landscape hides the headline list, the top holder and the second separator, and shows
        // the background layer; initPortraitView reverses exactly these four views. Both need the
        // fragment view to exist, since getView is used without a check.
        getView().findViewById(R.id.multi_graphic_headline_view).setVisibility(View.GONE);
        getView().findViewById(R.id.multi_graphic_headline_top_holder).setVisibility(View.GONE);
        getView().findViewById(R.id.multi_graphic_headline_separator_2).setVisibility(View.GONE);
        getView().findViewById(R.id.fragment_multi_graphic_headline_bg).setVisibility(View.VISIBLE);
    }

    protected void initPortraitView(){
        getView().findViewById(R.id.multi_graphic_headline_view).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.multi_graphic_headline_top_holder).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.multi_graphic_headline_separator_2).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.fragment_multi_graphic_headline_bg).setVisibility(View.GONE);
    }


    private void setUnderlinedTextMore(TextView expandCollapse) {
        expandCollapse.setText(getUnderlinedSpannableText(mWsiApp.getResources()
                .getString(R.string.multigraphics_more_button)));
    }

    private void setUnderlinedTextLess(TextView expandCollapse) {
        expandCollapse.setText(getUnderlinedSpannableText(getContext().getResources()
                .getString(R.string.multigraphics_less_button)));
    }

    /**
     * The span starts one past the last dot; for "a.b" it covers index 2 to 3, and with no dot
     * lastIndexOf gives -1, so the whole text from 0 is underlined.
     */
    private Spannable getUnderlinedSpannableText(String text) {
        Spannable txtMore = new SpannableString(text);
        //Underline only the text after the last dot.
        txtMore.setSpan(new UnderlineSpan(), text.lastIndexOf(".") + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return txtMore;
    }


}
