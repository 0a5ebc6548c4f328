package com.garrotor.advert;

/**
 * Told how an ad request ended and when the ad's page has loaded.
 */
public interface AdListener {
    void onAdError(AdError error);

    void onNoAdReturned(AdResponse response);

    void onAdLoaded(AdResponse response);

    void onAdPageFinished();
}
