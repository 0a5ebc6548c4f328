package com.garrotor.advert.internal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Builds the intents that share an ad's text, link and image by SMS, mail, Twitter, Facebook or
 * any app.
 */
public final class ShareIntentHelper {

    private ShareIntentHelper() {
    }

    private static String join(String text, String url) {
        return (text != null ? text : "") + (url != null ? (text != null ? " " : "") + url : "");
    }

    private static Intent withImage(Intent intent, String imagePath) {
        if (imagePath != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
            intent.setType("image/*");
        }
        return intent;
    }

    public static Intent createTextIntent(Context context, String text, String url, String imagePath) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", join(text, url));
        return intent;
    }

    public static Intent createMailIntent(Context context, String text, String url, String imagePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_TEXT, join(text, url));
        return withImage(intent, imagePath);
    }

    public static Intent createTwitterIntent(Context context, String text, String url, String imagePath) {
        Intent intent = createGenericShareIntent(text, url, imagePath);
        intent.setPackage("com.twitter.android");
        return intent;
    }

    public static Intent createFacebookIntent(Context context, String url, String imagePath) {
        Intent intent = createGenericShareIntent(null, url, imagePath);
        intent.setPackage("com.facebook.katana");
        return intent;
    }

    public static Intent createGenericShareIntent(String text, String url, String imagePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, join(text, url));
        return withImage(intent, imagePath);
    }
}
