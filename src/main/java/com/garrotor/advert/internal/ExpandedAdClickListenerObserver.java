package com.garrotor.advert.internal;

import com.garrotor.advert.AdClickedListener;
import com.garrotor.advert.AdView;

import java.lang.ref.WeakReference;

/**
 * Lets the expanded ad reach the ad view it came from and the app's click listener.
 */
public class ExpandedAdClickListenerObserver {
    private final WeakReference<AdView> adViewReference;
    private final AdClickedListener adClickedListener;

    public ExpandedAdClickListenerObserver(AdView adView, AdClickedListener adClickedListener) {
        this.adViewReference = new WeakReference<>(adView);
        // without the app's listener a click is left to the other link handlers
        this.adClickedListener = adClickedListener != null ? adClickedListener : (ad, uri) -> false;
    }

    public WeakReference<AdView> getAdViewReference() {
        return adViewReference;
    }

    public AdClickedListener getAdClickedListener() {
        return adClickedListener;
    }
}
