/*
 * Holds shared constants: a debug flag, the bootstrap address, two request paths, the names of
 * video ad events and a tag string.
 */
package com.valsalor.dvsdk.utils;

public class Constants {
    public static final boolean DEBUG_MODE = true;
    static final String BOOTSTRAP_URL = "https://tps.vendor.example/mobinit.json";
    /**
     * The visit and report values are paths that begin with a slash and carry no host, unlike the
     * full bootstrap address above.
     */
    static final String VISIT_URL = "/mobVisit.json";
    static final String REPORT_URL = "/event.gif";
    /**
     * The video event names run from start through the quartiles to complete, plus pause and mute.
     */
    public static final String AD_VIDEO_START = "start";
    public static final String AD_VIDEO_FIRST_QUARTILE = "firstQuartile";
    public static final String AD_VIDEO_MIDPOINT = "midpoint";
    public static final String AD_VIDEO_THIRD_QUARTILE = "thirdQuartile";
    public static final String AD_VIDEO_COMPLETE = "complete";
    public static final String AD_VIDEO_PAUSE = "pause";
    public static final String AD_VIDEO_MUTE = "mute";
    public static final String AD_DV_TAG = "DV_TAG";


}
