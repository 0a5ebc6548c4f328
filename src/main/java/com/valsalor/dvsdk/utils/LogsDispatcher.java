/*
 * Declares how viewability changes, elapsed milliseconds, bucket arrays and log messages are
 * published, each viewability event tagged with the ad view's hash code.
 */
package com.valsalor.dvsdk.utils;

import com.valsalor.dvsdk.entities.LogLevel;

public interface LogsDispatcher {
    void dispatchViewabilityChangedNotification(float viewabilityPct, int adViewHashCode);
    void dispatchViewabilityStateChangedNotification(long milliseconds, int adViewHashCode);
    void dispatchBucketsEvent(long[] buckets, int adViewHashCode);
    void dispatchMessage(String message, LogLevel logLevel);
}
