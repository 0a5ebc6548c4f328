package com.belronor.android.framework.app.analytics;

/**
 * Something that happens in the app that analytics may record: a screen or an event.
 */
public interface IApplicationEvent {
    /** The name analytics records it under. */
    String getAnalyticTag();
}
