package com.garrotor.advert.internal.urlhandling;

/**
 * Opens the URLs it knows; tells its listener when that leaves the app.
 */
public abstract class UrlOpener {

    public interface UrlOpenerListener {
        void onLeaveApplication();
    }

    protected final UrlOpenerListener listener;

    protected UrlOpener(UrlOpenerListener listener) {
        this.listener = listener;
    }

    /** True when the URL was opened here. */
    public abstract boolean openUrl(String url);

    protected void leftApplication() {
        if (listener != null) {
            listener.onLeaveApplication();
        }
    }
}
