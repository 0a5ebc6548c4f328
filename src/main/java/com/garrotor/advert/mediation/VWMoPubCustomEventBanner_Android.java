/*
 * Adapts the SDK's AdView banner to MoPub's CustomEventBanner. loadBanner rejects a turned-off SDK
 * or null server extras, copies the server extras with lowercased keys, and reads the local extras
 * and the partner keyword. It then requires an Activity context, integer ad_width and ad_height
 * values and a non-empty keyword. Each of these failures reports ADAPTER_CONFIGURATION_ERROR.
 * Width and height select one of three SDK sizes, and only a match fires a request. Results flow
 * back through the AdListener callbacks to the stored MoPub listener until onInvalidate clears it.
 */
package com.garrotor.advert.mediation;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

import java.util.Map;

@Keep
public class VWMoPubCustomEventBanner_Android extends CustomEventBanner implements AdListener, OnLeaveApplicationListener {

    private static final String TAG = "VWMoPubCustomEventBanner_Android";
    /**
     * Both keys are looked up in the lowercased copy of the server extras, so they must stay
     * lowercase.
     */
    private static final String AD_WIDTH_KEY  = "ad_width";
    private static final String AD_HEIGHT_KEY = "ad_height";

    /**
     * Set in loadBanner and cleared by onInvalidate. onAdLoaded needs it to be non-null.
     */
    private AdView adView;
    private CustomEventBannerListener eventListener;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        ClassUsageReporter.report(getClass());

        if(!VerveAdSDK.isOn(context)) {
            Logger.logWarning("MEDIATION ERROR:", TAG + " - Please turn VerveAdSDK on to enable mediation.");
            // Every early exit reports a MoPub failure, so the load always gets a result.
            customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        if(serverExtras == null) {
            AdSdkLogger.logError(TAG + " - server extras are null!");
            customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // All later lookups use this copy, not serverExtras.
        Map<String, String> localServerExtras = Utils.makeServerExtrasKeysLowercase(serverExtras);

        VerveExtras mopubExtras = Utils.getMoPubExtras(TAG, localExtras);
        String partnerKeyword = Utils.getMopubPartnerKeyword(context, TAG, localServerExtras, mopubExtras);
        // Logged before validation, so an empty keyword shows up here too.
        AdSdkLogger.logInfo(TAG + " - Partner Keyword: " + partnerKeyword);

        // sanity checks
        if(!validateContext(context) || !validateServerExtras(localServerExtras) || TextUtils.isEmpty(partnerKeyword)) {
            customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // Cannot throw here, because validateServerExtras has already parsed both values.
        int width = Integer.parseInt(localServerExtras.get(AD_WIDTH_KEY));
        int height = Integer.parseInt(localServerExtras.get(AD_HEIGHT_KEY));
        // getting the banner ad size which supports the banner size passed by mopub
        AdSize adSize = null;
        // A pair equal to MEDIUM_RECTANGLE's dimensions fails the first two tests and selects it.
        // A pair that matches none of the three leaves adSize null.
        if( (width == AdSize.BANNER.getWidth()) && (height == AdSize.BANNER.getHeight()) ) {
            adSize = AdSize.BANNER;
        } else if( (width == AdSize.TABLET_BANNER.getWidth()) && (height == AdSize.TABLET_BANNER.getHeight()) ) {
            adSize = AdSize.TABLET_BANNER;
        } else if( (width == AdSize.MEDIUM_RECTANGLE.getWidth()) && (height == AdSize.MEDIUM_RECTANGLE.getHeight()) ) {
            adSize = AdSize.MEDIUM_RECTANGLE;
        }

        // creating and setting up the ad view
        eventListener = customEventBannerListener;
        // Created even when the size is unsupported, and onInvalidate releases it either way.
        adView = new AdView(context);
        adView.setAdKeyword(partnerKeyword);
        adView.setAdListener(this);
        adView.setOnLeaveAppListener(this);

        // An unsupported size logs and reports onBannerFailed, so MoPub gets a callback for this
        // load.
        if(adSize == null) {
            AdSdkLogger.logError(TAG + ", MoPub mediation: The Verve AdSDK does not support banner ad requests for the following size: " + width + "x" + height);
            // An unsupported size is reported as a configuration error and no request is sent.
            customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        } else {
            adView.setAdSize(adSize);
            // Request extras come from the local extras, not from the server extras.
            adView.requestAd(mopubExtras.createAdRequest());
        }
    }

    private boolean validateContext(Context context) {
        boolean contextIsActivity = (context instanceof Activity);
        if(!contextIsActivity) {
            AdSdkLogger.logError(TAG + ", The MoPubView must use the context of the Activity!");
            // The dialog's return value is ignored, and the result depends only on the instanceof
            // check.
            Utils.showNotActivityContextImplDlg(context, "MoPubView");
        }
        return contextIsActivity;
    }

    /**
     * Checks both keys even when the first fails, so every problem is logged. A key that is
     * present but holds null also fails, because Integer.parseInt(null) throws
     * NumberFormatException.
     */
    private boolean validateServerExtras(Map<String, String> serverExtras) {
        boolean widthValid = true;
        boolean heightValid = true;

        if(!serverExtras.containsKey(AD_WIDTH_KEY)) {
            AdSdkLogger.logError(TAG + " - ad_width parameter is missing !");
            widthValid = false;
        } else {
            try {
                // Parsed only as a test; loadBanner parses the value again.
                Integer.parseInt(serverExtras.get(AD_WIDTH_KEY));
            } catch(NumberFormatException e) {
                AdSdkLogger.logError(TAG + " - ad_width is not an integer !");
                widthValid = false;
            }
        }

        if(!serverExtras.containsKey(AD_HEIGHT_KEY)) {
            AdSdkLogger.logError(TAG + " - ad_height parameter is missing !");
            heightValid = false;
        } else {
            try {
                Integer.parseInt(serverExtras.get(AD_HEIGHT_KEY));
            } catch(NumberFormatException e) {
                AdSdkLogger.logError(TAG + " - ad_height is not an integer !");
                heightValid = false;
            }
        }

        return widthValid && heightValid;
    }

    @Override
    protected void onInvalidate() {
        AdSdkLogger.logDebug(TAG + ", MoPub mediation: destroy banner");
        if(adView != null) {
            // Cancels any pending request and detaches the ad listener, then drops both
            // references, so later callbacks forward nothing.
            adView.cancelAdRequest();
            adView.setAdListener(null);
            adView = null;
        }

        eventListener = null;
    }

    @Override
    public void onAdLoaded(AdResponse adResponse) {
        if(eventListener != null && adView != null) {
            AdSdkLogger.logInfo(TAG + ", MoPub mediation: ad loaded");
            eventListener.onBannerLoaded(adView);
        }
    }

    @Override
    public void onAdError(com.garrotor.advert.AdError adError) {
        if(eventListener != null) {
            AdSdkLogger.logError(TAG + ", MoPub mediation: ad error");
            // Every SDK error becomes NETWORK_INVALID_STATE, and the error's details are not
            // passed on.
            eventListener.onBannerFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
        }
    }

    @Override
    public void onNoAdReturned(AdResponse adResponse) {
        if(eventListener != null) {
            AdSdkLogger.logInfo(TAG + ",MoPub mediation: no ad returned");
            // A request with no fill is reported as NETWORK_NO_FILL.
            eventListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onAdPageFinished() {
        // nothing
    }

    @Override
    public void onLeaveApplication() {
        if(eventListener != null) {
            AdSdkLogger.logInfo(TAG + ", MoPub mediation: banner - onLeaveApplication()");
            // Forwarded only while a listener is held, so nothing is sent after onInvalidate.
            eventListener.onLeaveApplication();
        }
    }
}
