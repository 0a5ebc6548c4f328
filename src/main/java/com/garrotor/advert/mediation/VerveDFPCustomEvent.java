package com.garrotor.advert.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.Category;
import com.garrotor.advert.internal.Utils;

/**
 * What the DFP adapters share: reading the extras and choosing the partner keyword.
 */
public abstract class VerveDFPCustomEvent {

    /**
     * The extras from the custom event bundle; empty extras of category NEWS_AND_INFORMATION when
     * there are none.
     */
    DFPExtras getAndValidateExtras(String tag, boolean hasServerParameter, Bundle customEventBundle) {
        DFPExtras extras = customEventBundle != null ? DFPExtras.fromBundle(customEventBundle) : new DFPExtras();
        if (customEventBundle == null && !hasServerParameter) {
            AdSdkLogger.logWarning(tag + " - neither a server parameter nor DFPExtras are given.");
        }
        if (extras.getCategory() == null) {
            extras.setCategory(Category.NEWS_AND_INFORMATION);
        }
        return extras;
    }

    /**
     * The server parameter, else the extras' keyword, else the app's global keyword.
     */
    String getAndValidatePartnerKeyword(Context context, String tag, String serverParameter, DFPExtras extras) {
        return !TextUtils.isEmpty(serverParameter) ? serverParameter : Utils.getDfpPartnerKeyword(context, tag, extras);
    }

    void validateActivity(Context context) {
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("The ad view must use the context of the Activity!");
        }
    }
}
