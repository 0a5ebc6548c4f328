/*
 * Implements the display bucket mapping with a chain of range tests, giving results 0 to 11 for
 * valid input and the invalid index otherwise.
 */
package com.valsalor.dvsdk.utils;

/**
 * Display buckets: exactly 0 is 0, (0,10) is 1, each decade [10,20) through [90,100) is 2 through
 * 10, and exactly 100 is 11.
 */
public class DisplayBucketsSelectorImpl implements BucketsSelector {

    @Override
    public int getBucket(float viewabilityPercentage) {
        // The tests compare floats directly, so 9.99 gives 1, 10 gives 2 and 99.5 gives 10;
        // negatives, values above 100 and NaN fail every test (NaN compares false) and fall
        // through to INVALID_DISPLAY_BUCKET_INDEX, 12, the last slot of a 13-long array.
        if (viewabilityPercentage == 0)
            return 0;
        else if (0 < viewabilityPercentage && viewabilityPercentage < 10)
            return 1;
        else if (10 <= viewabilityPercentage && viewabilityPercentage < 20)
            return 2;
        else if (20 <= viewabilityPercentage && viewabilityPercentage < 30)
            return 3;
        else if (30 <= viewabilityPercentage && viewabilityPercentage < 40)
            return 4;
        else if (40 <= viewabilityPercentage && viewabilityPercentage < 50)
            return 5;
        else if (50 <= viewabilityPercentage && viewabilityPercentage < 60)
            return 6;
        else if (60 <= viewabilityPercentage && viewabilityPercentage < 70)
            return 7;
        else if (70 <= viewabilityPercentage && viewabilityPercentage < 80)
            return 8;
        else if (80 <= viewabilityPercentage && viewabilityPercentage < 90)
            return 9;
        else if (90 <= viewabilityPercentage && viewabilityPercentage < 100)
            return 10;
        else if (viewabilityPercentage == 100)
            return 11;
        else
            return INVALID_DISPLAY_BUCKET_INDEX;
    }

}
