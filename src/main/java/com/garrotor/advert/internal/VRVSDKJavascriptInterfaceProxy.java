package com.garrotor.advert.internal;

import android.webkit.JavascriptInterface;

import com.garrotor.advert.VRVSDKJavascriptInterface;

/**
 * Exposes the bridge's commands to the page: each is a JavaScript interface method that hands on
 * to the handler.
 */
public class VRVSDKJavascriptInterfaceProxy implements VRVSDKJavascriptInterface {

    private final VRVSDKJavascriptInterface handler;

    public VRVSDKJavascriptInterfaceProxy(VRVSDKJavascriptInterface handler) {
        this.handler = handler;
    }

    @JavascriptInterface
    @Override
    public void canOpen(String url, String callbackId) {
        handler.canOpen(url, callbackId);
    }

    @JavascriptInterface
    @Override
    public void scheduleLocalNotification(String text, String date, String callbackId) {
        handler.scheduleLocalNotification(text, date, callbackId);
    }

    @JavascriptInterface
    @Override
    public void setWindowTransparent(String callbackId) {
        handler.setWindowTransparent(callbackId);
    }

    @JavascriptInterface
    @Override
    public void getMediaPlaybackRequiresUserAction(String callbackId) {
        handler.getMediaPlaybackRequiresUserAction(callbackId);
    }

    @JavascriptInterface
    @Override
    public void setTouchIgnoreZones(String touchZonesJson, String callbackId) {
        handler.setTouchIgnoreZones(touchZonesJson, callbackId);
    }

    @JavascriptInterface
    @Override
    public void sendScrollDataEvent(String callbackId) {
        handler.sendScrollDataEvent(callbackId);
    }

    @JavascriptInterface
    @Override
    public void onScrollDataEvent(String data) {
        handler.onScrollDataEvent(data);
    }

    @JavascriptInterface
    @Override
    public void getStyling(String callbackId) {
        handler.getStyling(callbackId);
    }

    @JavascriptInterface
    @Override
    public void requestNewBounds(String boundsJson, String attributesJson, String callbackId) {
        handler.requestNewBounds(boundsJson, attributesJson, callbackId);
    }

    @JavascriptInterface
    @Override
    public void subscribeScrollDataListener(String callbackId) {
        handler.subscribeScrollDataListener(callbackId);
    }

    @JavascriptInterface
    @Override
    public void unsubscribeScrollDataListener(String callbackId) {
        handler.unsubscribeScrollDataListener(callbackId);
    }

    @JavascriptInterface
    @Override
    public void subscribeDeviceAttributesListener(String callbackId) {
        handler.subscribeDeviceAttributesListener(callbackId);
    }

    @JavascriptInterface
    @Override
    public void unsubscribeDeviceAttributesListener(String callbackId) {
        handler.unsubscribeDeviceAttributesListener(callbackId);
    }

    @JavascriptInterface
    @Override
    public void getDeviceAttributes(String callbackId) {
        handler.getDeviceAttributes(callbackId);
    }

    @JavascriptInterface
    @Override
    public void userLocation(String callbackId) {
        handler.userLocation(callbackId);
    }

    @JavascriptInterface
    @Override
    public void share(String service, String text, String url, String imageUrl, String callbackId) {
        handler.share(service, text, url, imageUrl, callbackId);
    }

    @JavascriptInterface
    @Override
    public void handleDownload(String service, String text, String url, String imageUrl, String callbackId) {
        handler.handleDownload(service, text, url, imageUrl, callbackId);
    }

    @JavascriptInterface
    @Override
    public void runShareIntent(String service, String text, String url, String imagePath, String callbackId) {
        handler.runShareIntent(service, text, url, imagePath, callbackId);
    }
}
