package com.garrotor.advert;

/**
 * Told how an interstitial ad request ended and when the ad is closed.
 */
public interface InterstitialAdListener {
    void onAdReady();

    void onAdFailed(AdError error);

    void onNoAdReturned();

    void onAdClosed();
}
