package com.garrotor.advert;

/**
 * Used as the dismiss listener of an interstitial ad view.
 */
interface CloseListener {
    /**
     * Called when the ad is dismissed.
     */
    void onClose();
}
