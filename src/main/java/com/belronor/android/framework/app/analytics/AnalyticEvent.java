package com.belronor.android.framework.app.analytics;

/**
 * The events the app records.
 */
public enum AnalyticEvent implements IApplicationEvent {
    AD_SERVED("AdServed"),
    AD_FAILED("AdFailed"),
    AD_OPENED("AdOpened");

    private final String tag;

    AnalyticEvent(String tag) {
        this.tag = tag;
    }

    @Override
    public String getAnalyticTag() {
        return tag;
    }

    /** Every screen and event of the app is recorded. */
    public static boolean isPublicEvent(IApplicationEvent event) {
        return event != null;
    }

    public static String getAnalyticTag(IApplicationEvent event) {
        return event.getAnalyticTag();
    }
}
