package com.valsalor.dvsdk.utils;

public class VideoBucketsSelectorImpl implements BucketsSelector {



    /**
     * Maps a progress percentage to a bucket: 0 gives 0, (0,25) gives 1, the quarters [25,50) to
     * [75,100) give 2 to 4, and exactly 100 gives 5. Other values keep the default
     * INVALID_VIDEO_BUCKET_INDEX (6).
     */
    @Override
    public int getBucket(float videoProgressPercent) {
        int videoProgressEvent=INVALID_VIDEO_BUCKET_INDEX;

        if (videoProgressPercent == 0)
            videoProgressEvent=0;
        else if (0<videoProgressPercent && videoProgressPercent<25)
            videoProgressEvent=1;
        else if (25<=videoProgressPercent && videoProgressPercent<50)
            videoProgressEvent=2;
        else if (50<=videoProgressPercent && videoProgressPercent<75)
            videoProgressEvent=3;
        else if (75<=videoProgressPercent && videoProgressPercent<100)
            videoProgressEvent=4;
        else if (videoProgressPercent == 100)
            videoProgressEvent=5;

        return  videoProgressEvent;
    }
};
