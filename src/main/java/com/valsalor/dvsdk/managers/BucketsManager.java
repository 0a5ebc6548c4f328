/*
 * Declares a buckets recorder that records viewable-area samples, reports portrait and landscape
 * time accumulations, and sends buckets of a given type. BucketsType names each kind of bucket
 * report and can be rebuilt from an integer code.
 */
package com.valsalor.dvsdk.managers;

public interface BucketsManager {

    /**
     * A percentage, matching recordBuckets' viewableArea, which is also a percent, so 50 means
     * half the view.
     */
    public static final float IAB_MINIMUM_VIEWABILITY_PERCENTAGE = 50;

    public enum BucketsType{

        DisplayBuckets,
        FirstQuartileVideoBuckets,
        MidQuartileVideoBuckets,
        ThirdQuartileVideoBuckets,
        CompleteVideoBuckets,
        VolumeChangedBuckets,
        DurationChangedBuckets;


        /**
         * Codes 0 to 6 follow declaration order, so fromInteger(x).ordinal() equals x in that
         * range. Any other code, such as 7 or -1, falls back to DisplayBuckets instead of failing.
         * Reordering the constants keeps this mapping but breaks its match with ordinal().
         */
        public static BucketsType fromInteger(int x) {
            switch(x) {
                case 0:
                    return DisplayBuckets;
                case 1:
                    return FirstQuartileVideoBuckets;
                case 2:
                    return MidQuartileVideoBuckets;
                case 3:
                    return ThirdQuartileVideoBuckets;
                case 4:
                    return CompleteVideoBuckets;
                case 5:
                    return VolumeChangedBuckets;
                case 6:
                    return DurationChangedBuckets;
            }
            return DisplayBuckets;
        }
    }

    /**
     * Method called for recording new buckets
     * @param viewableArea percent of viewable area in view
     * @param isOnScreen determines is view can be visible
     * @param orientation current orientation of this view
     */
    boolean recordBuckets(float viewableArea, boolean isOnScreen, int orientation);

    long getTotalPortraitAccumulation();

    long getTotalLandscapeAccumulation();

    long getViewablePortraitAccumulation();

    long getViewableLandscapeAccumulation();

    void sendBuckets(int viewId,
                     BucketsType bucketsType,
                     String bannerTagId);
}
