package com.garrotor.advert;

import android.net.Uri;

/**
 * Told of a click on an ad; returning true means the click was handled.
 */
public interface AdClickedListener {
    boolean onAdClicked(Ad ad, Uri uri);
}
