/*
 * Hosts a web page's fullscreen HTML5 video inside an activity. onCreate takes the chrome client
 * passed in the intent data and asks it to attach this activity. On success it builds a video
 * handler and registers for playback-completion and fullscreen callbacks; otherwise it finishes at
 * once. setVideoView puts the video view into a black full-size layout. The activity closes when
 * playback completes, when fullscreen closes, or when that layout stops being visible while
 * paused, and release tears the handler and client links down. The paused flag is shared between
 * the lifecycle handlers and the inner layout.
 */
package com.garrotor.advert.internal.webvideo;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garrotor.advert.internal.AdActivityBase;

/**
 * The fullscreen video activity to be used for displaying an HTML5 video
 */
public class FullscreenVideoActivity extends AdActivityBase implements MediaPlayer.OnCompletionListener, VideoFullscreenListener {

    /**
     * Carries the chrome client into the activity through the intent data that onCreate reads
     * back.
     */
    public static class FullscreenVideoActivityData {

        private final VideoWebChromeClient videoChromeClient;

        public FullscreenVideoActivityData(VideoWebChromeClient videoChromeClient) {
            this.videoChromeClient = videoChromeClient;
        }

        public VideoWebChromeClient getVideoWebChromeClient() {
            return videoChromeClient;
        }
    }

    private VideoHandler videoHandler;
    private VideoWebChromeClient videoChromeClient;
    /**
     * Set by handleOnPause and cleared by handleOnResume; the inner layout reads it to decide
     * whether losing visibility should close the activity.
     */
    private boolean paused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Activity activity = getActivity();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            activity.getWindow().setFlags(0x1000000, 0x1000000);
        }

        activity.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        FullscreenVideoActivityData data = (FullscreenVideoActivityData) getIntentData();
        videoChromeClient = data.getVideoWebChromeClient();

        // With no client there is nothing to play, so the activity finishes, though the window
        // flags below are still applied.
        if(videoChromeClient == null) {
            activity.finish();
        } else {
            // When the provider refuses the attach, the client is cleared so getSystemService and
            // release no longer touch it.
            if(!videoChromeClient.attachFullscreenActivity(this)) {
                videoChromeClient = null;
                activity.finish();
            } else {
                // The handler is created only after a successful attach, and the two registrations
                // route completion and fullscreen-closed events back here so they finish the
                // activity.
                videoHandler = VideoFactory.createVideoHandler(activity, videoChromeClient);
                videoChromeClient.setOnCompletionListener(this);
                videoChromeClient.registerFullscreenListener(this);
            }
        }

        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public Object getSystemService(String name) {
        // The window manager always comes from this activity; any other service comes from the web
        // view's original context when a client and web view exist, else from the activity.
        if(name.equals(Context.WINDOW_SERVICE)) {
            // Always use the Activity's WindowManager
            return super.getSystemService(name);
        } else {
            if (videoChromeClient != null) {
                VideoWebView webView = videoChromeClient.getWebView();
                if (webView != null)
                    return webView.getOriginalContext().getSystemService(name);
            }

            return super.getSystemService(name);
        }
    }

    @Override
    protected void handleOnResume() {
        paused = false;

        if(videoHandler != null) {
            videoHandler.onResume();
        }
    }

    @Override
    protected void handleOnPause() {
        paused = true;

        Activity activity = getActivity();
        // release runs only when finishing, so a pause for backgrounding or a configuration change
        // keeps the handler alive for handleOnResume.
        boolean isFinishing = activity.isFinishing();

        if(videoHandler != null) {
            videoHandler.onPause(false, isFinishing, activity.getChangingConfigurations());
        }

        if(isFinishing) {
            release();
        }
    }

    /**
     * Each step is null-guarded and clears its field, so a second call, such as a finishing pause
     * after the layout already released, does nothing.
     */
    private void release() {
        if(videoHandler != null) {
            videoHandler.onDestroy();
            videoHandler = null;
        }

        if(videoChromeClient != null) {
            // Hiding the custom view switches the client out of fullscreen and notifies its
            // listeners, this activity included, before it is unregistered below.
            if(videoChromeClient.isInFullscreenVideoMode()) {
                videoChromeClient.onHideCustomView();
            }

            videoChromeClient.unregisterFullscreenListener(this);
            videoChromeClient = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        getActivity().finish();
    }

    public void setVideoView(View videoView) {
        Activity activity = getActivity();
        FullscreenVisibilityLayout layout = new FullscreenVisibilityLayout(activity);
        layout.setBackgroundResource(android.R.color.black);
        // Both -1 values are MATCH_PARENT, so the video fills the black layout.
        layout.addView(videoView, -1, -1);
        activity.setContentView(layout);
    }

    @Override
    public void onFullscreenOpened() {
        // Nothing to do here
    }

    @Override
    public void onFullscreenClosed() {
        Activity activity = getActivity();

        // The guard avoids a second finish, for example when release hides the custom view during
        // a finishing pause.
        if(!activity.isFinishing()) {
            activity.finish();
        }
    }

    private class FullscreenVisibilityLayout extends FrameLayout {

        public FullscreenVisibilityLayout(Context context) {
            super(context);
        }

        @Override
        protected void onVisibilityChanged(@NonNull View arg0, int visibility) {
            super.onVisibilityChanged(arg0, visibility);

            // Finish the video activity if the widget has gone not visible while paused
            if(visibility != VISIBLE && paused) {
                // Releasing here clears videoHandler and videoChromeClient, so the later finishing
                // pause finds nothing left to release.
                release();

                Activity activity = getActivity();
                if(!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
    }
}
