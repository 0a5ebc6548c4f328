package com.garrotor.advert.mediation;

import android.content.Context;
import android.text.TextUtils;

import com.appnexus.opensdk.TargetingParameters;
import com.garrotor.advert.Category;
import com.garrotor.advert.internal.Utils;

/**
 * What the AppNexus adapter needs: its extras and the choice of the partner keyword.
 */
public abstract class VerveAppNexusCustomEvent {

    AppNexusExtras getAndValidateExtras(String tag, boolean hasServerParameter, TargetingParameters targetingParameters) {
        AppNexusExtras extras = new AppNexusExtras();
        extras.setCategory(Category.NEWS_AND_INFORMATION);
        return extras;
    }

    /**
     * The server parameter, else the extras' keyword, else the app's global keyword.
     */
    String getAndValidatePartnerKeyword(Context context, String tag, String serverParameter, AppNexusExtras extras) {
        return !TextUtils.isEmpty(serverParameter) ? serverParameter : Utils.getAppNexusPartnerKeyword(context, tag, extras);
    }
}
