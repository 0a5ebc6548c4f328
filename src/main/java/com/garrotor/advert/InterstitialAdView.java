/*
 * Full-screen variant of AdView. Every constructor marks the view as interstitial and turns off
 * URL-loading override after the base setup. The view records when the ad page has finished
 * loading and keeps the MRAID handler across showAd. It also stores the fullscreen size and a
 * dismiss listener for other code to read.
 */
package com.garrotor.advert;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.garrotor.advert.internal.MRAIDBridge;

class InterstitialAdView extends AdView {
    private CloseListener dismissListener;
    private boolean pageFinished = false;

    public InterstitialAdView(Context context) {
        super(context);
        isInterstitialAdView = true;
        overrideUrlLoading = false;
    }

    public InterstitialAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isInterstitialAdView = true;
        overrideUrlLoading = false;
    }

    public InterstitialAdView(Context context, VerveAdApi api) {
        super(context, api);
        isInterstitialAdView = true;
        overrideUrlLoading = false;
    }

    @Override
    protected boolean detectHardwareAcceleration(Context context) {
        return Build.VERSION.SDK_INT >= 11;
    }

    public boolean isPageFinished() {
        return pageFinished;
    }

    public FullscreenAdSize getFullscreenAdSize() {
        return fullscreenAdSize;
    }

    /**
     * Sets the size of the fullscreen view.
     *
     * @param fullscreenAdSize
     */
    public void setFullscreenAdSize(FullscreenAdSize fullscreenAdSize) {
        this.fullscreenAdSize = fullscreenAdSize;
    }

    @Override
    protected void adPageFinished() {
        // Set before the base call so isPageFinished already returns true during it.
        pageFinished = true;
        super.adPageFinished();
    }

    @Override
    protected void showAd(Ad ad) {
        // The current handler is captured before super.showAd and put back afterwards, so the
        // previous handler is kept whatever the base method does; with no bridge or no handler
        // nothing is restored.
        MRAIDBridge.MraidHandler handler = null;
        if (mraidBridge != null) {
            handler = mraidBridge.getMraidHandler();
        }

        super.showAd(ad);

        if (mraidBridge != null && handler != null) {
            mraidBridge.setMraidHandler(handler);
        }
    }

    @Override
    public void registerFriendlyView(View view) {
        super.registerFriendlyView(view);
    }

    void setDismissListener(CloseListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    CloseListener getDismissListener() {
        return dismissListener;
    }
}
