/*
 * Adapts the SDK's InterstitialAd to Google Mobile Ads custom-event interstitials.
 * requestInterstitialAd reports INTERNAL_ERROR when the SDK is off and INVALID_REQUEST when no
 * partner keyword resolves. Otherwise it builds a device-sized interstitial, with this object as
 * its ad and leave-app listener, and fires the request. SDK results are forwarded to the stored
 * listener, and showInterstitial displays the ad and reports it opened. Closing the ad forwards
 * onAdClosed and then calls destroy, which releases the ad and the listener.
 */
package com.garrotor.advert.mediation;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

/**
 * Verve interstitial ad custom event implementation for Google Dfp mediation
 */
@Keep
public class VWDFPCustomEventInterstitial_Android extends VerveDFPCustomEvent implements CustomEventInterstitial, InterstitialAdListener, OnLeaveApplicationListener {

    public static final String TAG = "VWDFPCustomEventInterstitial_Android";
    private CustomEventInterstitialListener eventListener;
    private InterstitialAd interstitialAd;

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener customEventInterstitialListener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle customEventBundle) {
        ClassUsageReporter.report(getClass());

        if(!VerveAdSDK.isOn(context)) {
            Logger.logWarning("MEDIATION ERROR:", TAG + " - Please turn VerveAdSDK on to enable mediation.");
            // Google is told of the failure, so this request still ends in a callback.
            customEventInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        // The boolean tells the extras check whether a non-empty server parameter was supplied.
        DFPExtras extras = getAndValidateExtras(TAG, !TextUtils.isEmpty(serverParameter), customEventBundle);

        String partnerKeyword = getAndValidatePartnerKeyword(context, TAG, serverParameter, extras);
        if(TextUtils.isEmpty(partnerKeyword)) {
            AdSdkLogger.logError(TAG + " - Partner keyword not provided, cannot request ad!");
            customEventInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        } else {
            AdSdkLogger.logInfo(TAG + " - Partner Keyword: " + partnerKeyword);
        }

        // A tablet gets the TABLET fullscreen size and any other device gets PHONE.
        FullscreenAdSize verveAdSize = (Utils.isTablet(context)) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;
        // Saved before the request is fired, because every SDK callback forwards only while this
        // is non-null.
        eventListener = customEventInterstitialListener;
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdKeyword(partnerKeyword);
        interstitialAd.setInterstitialAdSize(verveAdSize);
        interstitialAd.setInterstitialAdListener(this);
        interstitialAd.setOnLeaveAppListener(this);
        interstitialAd.requestAd(extras.createAdRequest());
    }

    @Override
    public void showInterstitial() {
        // Does nothing if the ad is gone or not yet ready, and in that case no open is reported
        // either.
        if (interstitialAd != null && interstitialAd.isAdReady()) {
            interstitialAd.display();

            if(eventListener != null) {
                AdSdkLogger.logInfo(TAG + ": interstitial onPresentScreen()");
                // onAdOpened follows display only after the ready check has passed.
                eventListener.onAdOpened();
            }
        }
    }

    /**
     * Reached from both onDestroy and onAdClosed. A second call finds both fields null and only
     * logs.
     */
    public void destroy() {
        AdSdkLogger.logInfo(TAG + ": destroy interstitial ad");

        if(interstitialAd != null) {
            interstitialAd.cleanUp();
            interstitialAd = null;
        }

        eventListener = null;
    }

    @Override
    public void onAdReady() {
        if(eventListener != null) {
            eventListener.onAdLoaded();
        }
    }

    @Override
    public void onAdFailed(com.garrotor.advert.AdError verveError) {
        if(eventListener != null) {
            // Utils.getDfpError converts the SDK error into a Google error code.
            eventListener.onAdFailedToLoad(Utils.getDfpError(verveError));
        }
    }

    @Override
    public void onNoAdReturned() {
        if(eventListener != null) {
            // A request with no fill is reported to Google as ERROR_CODE_NO_FILL.
            eventListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    @Override
    public void onAdClosed() {
        if(eventListener != null) {
            AdSdkLogger.logInfo(TAG + ": interstitial onDismissScreen()");
            eventListener.onAdClosed();
        }

        // Runs after the close is forwarded, because destroy nulls eventListener.
        destroy();
    }

    @Override
    public void onLeaveApplication() {
        if(eventListener != null) {
            AdSdkLogger.logInfo(TAG + ": interstitial onLeaveApplication()");
            eventListener.onAdLeftApplication();
        }
    }

    @Override
    public void onDestroy() {
        destroy();
    }

    @Override
    public void onPause() {
        AdSdkLogger.logInfo(TAG + ": interstitial onPauseInternal()");
    }

    @Override
    public void onResume() {
        AdSdkLogger.logInfo(TAG + ": interstitial onResumeInternal()");
    }
}
