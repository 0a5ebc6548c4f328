package com.garrotor.advert.internal.webvideo;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.VideoView;

import com.garrotor.advert.internal.AdActivity;

/**
 * Creates the parts of the web video handling: the web view's context, the lifecycle handlers and
 * the full screen provider.
 */
public final class VideoFactory {
    private VideoFactory() {
    }

    public static Context createContext(Context context) {
        return new VideoContext(context);
    }

    /**
     * The inline web view pauses with its activity, resumes with it and is destroyed with it.
     */
    public static VideoHandler createVideoHandler(Context context, final VideoWebView webView) {
        return new VideoHandler() {
            @Override
            public void onResume() {
                webView.resume();
            }

            @Override
            public void onPause(boolean callTimer, boolean finishing, int configChanges) {
                webView.pause();
            }

            @Override
            public void onDestroy() {
                webView.destroy();
            }
        };
    }

    /**
     * The full screen video pauses with its activity and goes back inline when it is destroyed.
     */
    public static VideoHandler createVideoHandler(Activity activity, final VideoWebChromeClient chromeClient) {
        return new VideoHandler() {
            @Override
            public void onResume() {
                chromeClient.showFullscreenMediaControls();
            }

            @Override
            public void onPause(boolean callTimer, boolean finishing, int configChanges) {
                chromeClient.pauseFullscreenView();
            }

            @Override
            public void onDestroy() {
                chromeClient.removeFullscreenView();
            }
        };
    }

    public static VideoWebChromeClientProvider createChromeClientProvider(final VideoWebChromeClient chromeClient) {
        return new VideoWebChromeClientProvider() {
            private View customView;
            private WebChromeClient.CustomViewCallback customViewCallback;

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                customView = view;
                customViewCallback = callback;
                VideoWebView webView = chromeClient.getWebView();
                Context context = webView != null ? webView.getActivityContext() : null;
                if (context != null) {
                    AdActivity.start(context, FullscreenVideoActivity.class, new FullscreenVideoActivity.FullscreenVideoActivityData(chromeClient));
                }
            }

            @Override
            public void onHideCustomView() {
                removeFullscreenVideoView();
            }

            @Override
            public boolean addFullscreenVideoView(FullscreenVideoActivity activity) {
                if (customView == null) {
                    return false;
                }
                activity.setVideoView(customView);
                return true;
            }

            @Override
            public void removeFullscreenVideoView() {
                if (customView != null && customView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) customView.getParent()).removeView(customView);
                }
                customView = null;
                if (customViewCallback != null) {
                    WebChromeClient.CustomViewCallback callback = customViewCallback;
                    customViewCallback = null;
                    callback.onCustomViewHidden();
                }
            }

            @Override
            public void pauseFullscreenVideoView() {
                if (customView instanceof VideoView) {
                    ((VideoView) customView).pause();
                }
            }

            @Override
            public void showFullscreenMediaControls() {
                if (customView instanceof VideoView) {
                    ((VideoView) customView).start();
                }
            }
        };
    }
}
