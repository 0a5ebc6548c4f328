package com.garrotor.advert;

/**
 * The commands the ad's page sends to the SDK through the vrvsdk JavaScript bridge; the answers go
 * back to the callbacks named by their ids.
 */
public interface VRVSDKJavascriptInterface {
    void canOpen(String url, String callbackId);

    void scheduleLocalNotification(String text, String date, String callbackId);

    void setWindowTransparent(String callbackId);

    void getMediaPlaybackRequiresUserAction(String callbackId);

    void setTouchIgnoreZones(String touchZonesJson, String callbackId);

    void sendScrollDataEvent(String callbackId);

    void onScrollDataEvent(String data);

    void getStyling(String callbackId);

    void requestNewBounds(String boundsJson, String attributesJson, String callbackId);

    void subscribeScrollDataListener(String callbackId);

    void unsubscribeScrollDataListener(String callbackId);

    void subscribeDeviceAttributesListener(String callbackId);

    void unsubscribeDeviceAttributesListener(String callbackId);

    void getDeviceAttributes(String callbackId);

    void userLocation(String callbackId);

    void share(String service, String text, String url, String imageUrl, String callbackId);

    void handleDownload(String service, String text, String url, String imageUrl, String callbackId);

    void runShareIntent(String service, String text, String url, String imagePath, String callbackId);
}
