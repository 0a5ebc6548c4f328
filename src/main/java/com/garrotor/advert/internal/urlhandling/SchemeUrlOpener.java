package com.garrotor.advert.internal.urlhandling;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the URLs of one scheme with the app the system has for them, which leaves the app.
 */
abstract class SchemeUrlOpener extends UrlOpener {

    private final Context context;
    private final String scheme;
    private final String action;

    SchemeUrlOpener(Context context, UrlOpenerListener listener, String scheme, String action) {
        super(listener);
        this.context = context;
        this.scheme = scheme;
        this.action = action;
    }

    @Override
    public boolean openUrl(String url) {
        if (url == null || !url.startsWith(scheme + ":") || context == null) {
            return false;
        }
        try {
            context.startActivity(new Intent(action, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            return false;
        }
        leftApplication();
        return true;
    }
}
