/*
 * Adapts the SDK's AdView banner to Google Mobile Ads custom-event banners. requestBannerAd checks
 * that the SDK is on and that the context is an Activity, then resolves the partner keyword. It
 * matches the requested AdSize against three SDK banner sizes and either fires a request or
 * reports an invalid request. Load, error and no-fill callbacks forward to the stored
 * CustomEventBannerListener only while both it and adView are set, and destroy clears both. Clicks
 * reach Google from onAdClicked, or from the first MRAID move out of the default state, which
 * defaultMraidState tracks.
 */
package com.garrotor.advert.mediation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.garrotor.advert.Ad;
import com.garrotor.advert.AdClickedListener;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.AdView;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

/**
 * Verve banner implementation for Google Dfp mediation
 */
@Keep
public class VWDFPCustomEventBanner_Android extends VerveDFPCustomEvent implements CustomEventBanner, AdClickedListener, AdListener, MRAIDListener, OnLeaveApplicationListener {

    public static final String TAG = "VWDFPCustomEventBanner_Android";

    /**
     * Google's listener for this request; null before requestBannerAd and after destroy.
     */
    private CustomEventBannerListener eventListener;
    private AdView adView;
    /**
     * True while the ad is in the DEFAULT or LOADING MRAID state. It starts true so that the first
     * expansion after a load counts as a click.
     */
    private boolean defaultMraidState = true;

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener customEventBannerListener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle customEventBundle) {
        ClassUsageReporter.report(getClass());

        // Returns with no listener callback when the SDK is off.
        if(!VerveAdSDK.isOn(context)) {
            Logger.logWarning("MEDIATION ERROR:", TAG + " - Please turn VerveAdSDK on to enable mediation.");
            return;
        }

        // some safety checks
        try {
            // validateActivity throws IllegalArgumentException for an unsuitable context. The
            // request still goes on unless showNotActivityContextImplDlg returns true.
            validateActivity(context);
        } catch(IllegalArgumentException ie) {
            AdSdkLogger.logError(TAG + ": " + ie.getMessage());
            if(Utils.showNotActivityContextImplDlg(context, "PublisherAdView")) {
                return;
            }
        }

        // The boolean tells the extras check whether a non-empty server parameter was supplied.
        DFPExtras extras = getAndValidateExtras(TAG, !TextUtils.isEmpty(serverParameter), customEventBundle);

        String partnerKeyword = getAndValidatePartnerKeyword(context, TAG, serverParameter, extras);
        if(TextUtils.isEmpty(partnerKeyword)) {
            AdSdkLogger.logError(TAG + " - Partner keyword not provided, cannot request ad!");
            return;
        } else {
            AdSdkLogger.logInfo(TAG + " - Partner Keyword: " + partnerKeyword);
        }

        // determine ad size
        com.garrotor.advert.AdSize verveAdSize = null;
        // Sizes need an exact width and height match and are tried in the order BANNER,
        // TABLET_BANNER, MEDIUM_RECTANGLE. A request whose width equals BANNER's but whose height
        // differs matches none of them and leaves verveAdSize null.
        if( (adSize.getWidth() == com.garrotor.advert.AdSize.BANNER.getWidth()) &&
            (adSize.getHeight() == com.garrotor.advert.AdSize.BANNER.getHeight()) ) {
            verveAdSize = com.garrotor.advert.AdSize.BANNER;
        } else if( (adSize.getWidth() == com.garrotor.advert.AdSize.TABLET_BANNER.getWidth()) &&
                   (adSize.getHeight() == com.garrotor.advert.AdSize.TABLET_BANNER.getHeight())) {
            verveAdSize = com.garrotor.advert.AdSize.TABLET_BANNER;
        } else if( (adSize.getWidth() == com.garrotor.advert.AdSize.MEDIUM_RECTANGLE.getWidth()) &&
                   (adSize.getHeight() == com.garrotor.advert.AdSize.MEDIUM_RECTANGLE.getHeight())) {
            verveAdSize = com.garrotor.advert.AdSize.MEDIUM_RECTANGLE;
        }

        // creating and setting up the ad view
        eventListener = customEventBannerListener;
        // The view and its listeners are created even for an unsupported size, and destroy
        // releases them either way.
        adView = new AdView(context);
        adView.setAdKeyword(partnerKeyword);
        adView.setAdListener(this);
        adView.setAdClickedListener(this);
        adView.setMraidListener(this);
        adView.setOnLeaveAppListener(this);

        // For an unsupported size no request is made and an invalid request failure is sent to
        // the listener.
        if(verveAdSize == null) {
            AdSdkLogger.logError(TAG + ", Google mediation: The Verve AdSDK does not support banner ad requests for the following size: " + adSize.toString() + "("+adSize.getWidth()+"x"+adSize.getHeight()+")");
            // This is the only early failure in this method that the listener hears about.
            eventListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        } else {
            adView.setAdSize(verveAdSize);
            // Request extras come from the DFP extras bundle, not from mediationAdRequest.
            adView.requestAd(extras.createAdRequest());
        }
    }

    @Override
    public void onDestroy() {
        destroy();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /**
     * Destroy the banner ad
     */
    public void destroy() {
        AdSdkLogger.logDebug(TAG + ", Google mediation: destroy banner");

        if(adView != null) {
            // Cancels any pending request and detaches the ad listener before dropping the view. A
            // late load result then finds adView null and forwards nothing.
            adView.cancelAdRequest();
            adView.setAdListener(null);
            adView = null;
        }

        eventListener = null;
    }

    @Override
    public void onAdError(AdError verveError) {
        // Both fields must still be set, so results arriving after destroy are ignored.
        if(eventListener != null && adView != null) {
            // Utils.getDfpError converts the SDK error into a Google error code.
            eventListener.onAdFailedToLoad(Utils.getDfpError(verveError));
        }
    }

    @Override
    public void onNoAdReturned(AdResponse adResponse) {
        if(eventListener != null && adView != null) {
            eventListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    @Override
    public void onAdLoaded(AdResponse adResponse) {
        if(eventListener != null && adView != null) {
            // Hands the SDK view itself to Google, which places it.
            eventListener.onAdLoaded(adView);
        }
    }

    @Override
    public void onAdPageFinished() {
        // nothing
    }

    @Override
    public boolean onAdClicked(Ad ad, Uri uri) {
        reportClick();
        // Reports the click to Google and returns false to the SDK.
        return false;
    }

    private void reportClick() {
        if(eventListener != null) {
            AdSdkLogger.logInfo(TAG + ": report banner click");
            eventListener.onAdClicked();
        }
    }

    @Override
    public void onStateChange(MRAIDState currentState) {
        // Trace: LOADING and then DEFAULT keep the flag true. Any other state, such as an expanded
        // one, reports one click and clears the flag. Later non-default states report nothing
        // until DEFAULT or LOADING set the flag again.
        if(defaultMraidState && (currentState != MRAIDState.DEFAULT) && (currentState != MRAIDState.LOADING)) {
            // report ad click if banner is expanded for the first time after loading or refresh
            reportClick();
            defaultMraidState = false;
        } else if(!defaultMraidState && ((currentState == MRAIDState.DEFAULT) || (currentState == MRAIDState.LOADING))) {
            // set that we are back in default state on close ad or on refresh
            defaultMraidState = true;
        }
    }

    @Override
    public void onClose(MRAIDState currentState) {
        // do nothing
    }

    @Override
    public void onLeaveApplication() {
        if(eventListener != null) {
            AdSdkLogger.logInfo(TAG + ": - onLeaveApplication()");
            // Forwarded only while a listener is held, so nothing is sent after destroy.
            eventListener.onAdLeftApplication();
        }
    }
}
