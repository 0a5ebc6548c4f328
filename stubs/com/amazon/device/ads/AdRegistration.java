// Stand-in for Amazon's DTB (transparent ad marketplace) SDK, which no registry here serves and
// whose bidding service is not rebuilt: the registration keeps the app key and the flags.
package com.amazon.device.ads;

public final class AdRegistration {
    static String appKey;
    private static boolean logging;
    private static boolean testing;

    private AdRegistration() {
    }

    public static void enableLogging(boolean enable) {
        logging = enable;
    }

    public static void enableTesting(boolean enable) {
        testing = enable;
    }

    public static void setAppKey(String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("empty app key");
        }
        appKey = key;
    }

    public static String getVersion() {
        return "stand-in";
    }
}
