/*
 * An AdView that defaults to MEDIUM_RECTANGLE in each of its constructors and notifies an optional
 * listener when an ad has loaded. The listener runs before the base class handles the response.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.util.AttributeSet;

import com.garrotor.advert.AdClickedListener;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.VerveAdApi;

/**
 * Inline ad view. Use it to bring banner functionality into view.
 */
public class InlineAdView extends AdView {

    public interface OnInlineAdLoadedListener {
        void onInlineAdLoaded();
    }

    /**
     * Public, and also set through the setter. When it is null, adLoaded skips the notification.
     */
    public OnInlineAdLoadedListener onInlineAdLoadedListener;

    public InlineAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultAdSize();
    }

    public InlineAdView(Context context) {
        super(context);
        setDefaultAdSize();
    }

    public InlineAdView(Context context, VerveAdApi api) {
        super(context, api);
        setDefaultAdSize();
    }

    public void setOnInlineAdLoadedListener(OnInlineAdLoadedListener onInlineAdLoadedListener) {
        this.onInlineAdLoadedListener = onInlineAdLoadedListener;
    }

    private void setDefaultAdSize() {
        // Each constructor calls this after the base constructor, so it overrides whatever size
        // the base set.
        this.adSize = AdSize.MEDIUM_RECTANGLE;
    }

    @Override
    protected void adLoaded(AdResponse adResponse) {
        if (this.onInlineAdLoadedListener != null) {
            onInlineAdLoadedListener.onInlineAdLoaded();
        }
        // The base handling runs after the listener, so the listener fires even if that handling
        // fails.
        super.adLoaded(adResponse);
    }

    @Override
    public void requestAd(AdRequest adRequest) {
        // Only delegates; it adds no behaviour.
        super.requestAd(adRequest);
    }

    /**
     * Sets both listeners in one call.
     */
    public void setListeners(AdClickedListener adClickedListener, AdListener adListener) {
        setAdClickedListener(adClickedListener);
        setAdListener(adListener);
    }
}
