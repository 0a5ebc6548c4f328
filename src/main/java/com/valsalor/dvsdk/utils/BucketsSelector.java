/*
 * Maps a viewability percentage to a bucket index; each size constant is one more than its invalid
 * index, so the invalid bucket is the last slot of its array.
 */
package com.valsalor.dvsdk.utils;

public interface BucketsSelector {
    
    int getBucket(float viewabilityPercentage);

    int INVALID_DISPLAY_BUCKET_INDEX = 12;
    int DISPLAY_BUCKETS_SIZE = 13;
    int INVALID_VIDEO_BUCKET_INDEX = 6;
    int VIDEO_BUCKETS_SIZE = 7;
}
