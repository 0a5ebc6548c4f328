package com.garrotor.advert.internal.webvideo;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Shows a web video's custom (full screen) view in a FullscreenVideoActivity.
 */
public interface VideoWebChromeClientProvider {
    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void onHideCustomView();

    boolean addFullscreenVideoView(FullscreenVideoActivity activity);

    void removeFullscreenVideoView();

    void pauseFullscreenVideoView();

    void showFullscreenMediaControls();
}
