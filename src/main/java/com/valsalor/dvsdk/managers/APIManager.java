/*
 * Defines the SDK's network requests. A bootstrap request reports back through
 * BootstrapRequestCallback, and a visit request takes a retry count and a VisitRequestCallback.
 * The rest send event reports (measured, viewed, video, pause, mute, bucket and error), most
 * carrying an impression id, traversal and JS intervals, and start and end times. The setters pass
 * in bootstrap data plus an impression id, tag info and visit, each keyed by an Integer.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;

import java.lang.ref.WeakReference;
import java.util.Dictionary;

public interface APIManager {
    void executeBootstrapRequest(String tpsKey, BootstrapRequestCallback callback);

    /**
     * The WebView and Activity arrive as weak references, so an implementation must handle either
     * being cleared before the request finishes.
     */
    void executeVisitRequest(String tpsKey, WeakReference<WebView> mWeakWebView, Integer impressionId, WeakReference<Activity> weakActivity, VisitRequestCallback callback, int retryCount, String clientId);

    void executeMeasuredRequest(Integer impressionId, float width, float height, String tagInfo, long traversalInterval, long jsInterval, long startTime, long endTime);

    void executeViewedRequest(Integer impressionId, long traversalInterval, long jsInterval, long startTime, long endTime, boolean isNative);

    void executeVideoRequest(Integer impressionId, Dictionary params);

    void executeVideoBucketsRequest(Integer impressionId, long[] watchedBuckets, long totalPlayTime, String tagInfo, BucketsManager.BucketsType bucketsType, long traversalInterval, long jsInterval, long startTime, long endTime);

    void executePauseRequest(Integer impressionId, String tagInfo, long traversalInterval, long jsInterval, long startTime, long endTime);

    void executeMuteRequest(Integer impressionId, String tagInfo, long traversalInterval, long jsInterval, long startTime, long endTime);

    void executeDisplayBucketsRequest(Integer impressionId, long[] watchedBuckets, long traversalInterval, long jsInterval, long startTime, long endTime);

    void executeErrorRequest(String error);

    /**
     * The Integer parameter named view is the key; the impression id here is a String, unlike the
     * Integer ids the request methods take.
     */
    void setJsImpressionId(Integer view, String impressionId);

    void setTagInfo(Integer view, String tagInfo);

    void setVisit(Integer view, Visit visitResponse);

    void setBootstrapData(BootstrapData bootstrap);
}
