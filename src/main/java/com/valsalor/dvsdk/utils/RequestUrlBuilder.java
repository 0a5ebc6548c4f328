/*
 * Declares builders for the request addresses sent by the SDK: bootstrap, visit, sync, display
 * buckets, viewed, measured, video buckets, error, and the start, pause and mute video events.
 * Each builder returns the finished address as a String. Every builder except the bootstrap one
 * takes a domain plus a latitude and longitude. The bucket, viewed and measured builders add ad
 * and screen sizes, and the video event builders add ad size with show and play durations.
 * setBootstrapData hands BootstrapData to the builder, and fetchAdvertising takes no arguments and
 * returns nothing.
 */
package com.valsalor.dvsdk.utils;

import com.valsalor.dvsdk.entities.BootstrapData;

public interface RequestUrlBuilder {
    String buildBootstrapUrl(String baseUrl);
    String buildVisitUrl(String domain, String appName, String appId, int viewPurpose, boolean gdprApplies, double lat, double lon, String userAgent, String osVersion);
    String buildSyncUrl(String domain, String appName, double lat, double lon);
    String buildBucketsUrl(String domain, long viewDuration, long[] buckets, double lat, double lon, long adWidth, long adHeight, long screenWidth, long screenHeight);
    String buildViewedUrl(String domain, long firstViewed, long delay, double lat, double lon, long adWidth, long adHeight, long screenWidth, long screenHeight, boolean isMraid);
    String buildMeasuredUrl(String domain, float viewabilityNumber, float duration, String params, long firstViewed, double lat, double lon, long adWidth, long adHeight, long screenWidth, long screenHeight);
    String buildVideoBucketsUrl(String domain, int viewPurpose, long viewDuration, long[] buckets, long duration, String videoDuration, double lat, double lon, long adWidth, long adHeight, long screenWidth, long screenHeight);
    String buildErrorUrl(String domain, long firstViewed, String message, double lat, double lon);
    String buildStartUrl(String domain, String videoDuration, double lat, double lon, long showDuration, long playDuration, long adWidth, long adHeight);
    String buildPauseUrl(String domain, String videoDuration, double lat, double lon, long showDuration, long playDuration, long adWidth, long adHeight);
    String buildMuteUrl(String domain, String videoDuration, double lat, double lon, long showDuration, long playDuration, long adWidth, long adHeight);
    void setBootstrapData(BootstrapData bootstrapData);
    void fetchAdvertising();
}
