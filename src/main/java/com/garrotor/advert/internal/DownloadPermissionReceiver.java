package com.garrotor.advert.internal;

import android.content.BroadcastReceiver;

/**
 * Waits for the answer to the storage permission a download needs; holds the URL to download.
 */
public abstract class DownloadPermissionReceiver extends BroadcastReceiver {

    protected String url;

    public void setUrl(String url) {
        this.url = url;
    }
}
