package com.garrotor.advert.internal.urlhandling;

import android.content.Context;
import android.content.Intent;

/**
 * Opens tel: URLs in the dialer.
 */
public class TelUrlOpener extends SchemeUrlOpener {
    public TelUrlOpener(Context context, UrlOpenerListener listener) {
        super(context, listener, "tel", Intent.ACTION_DIAL);
    }
}
