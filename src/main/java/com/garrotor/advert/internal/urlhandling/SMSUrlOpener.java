package com.garrotor.advert.internal.urlhandling;

import android.content.Context;
import android.content.Intent;

/**
 * Opens sms: URLs in the messaging app.
 */
public class SMSUrlOpener extends SchemeUrlOpener {
    public SMSUrlOpener(Context context, UrlOpenerListener listener) {
        super(context, listener, "sms", Intent.ACTION_SENDTO);
    }
}
