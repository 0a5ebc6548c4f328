package com.valsalor.dvsdk;

/**
*
*   Receive updates about an event occurring  with the video on the page
*
*/
public interface DVCallback {

    /**
     * Defines the callback method to receive impression events
     * @param adId the id of the ad
     */
    void onAdVideoImpression(String adId);

    /**
     * Defines the callback method to receive adVideoMeasured events
     * @param adId the id of the ad
     */
    void onAdVideoMeasured(String adId);

    /**
     * Defines the callback method to receive adVideoViewed events
     * @param adId the id of the ad
     */
    void onAdVideoViewed(String adId);
}
