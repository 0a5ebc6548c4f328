/*
 * Adapts the SDK's InterstitialAd to the AppNexus mediated-interstitial interface. requestAd
 * checks that the SDK is on and resolves a partner keyword from the server parameter and targeting
 * extras. It then builds and fires an interstitial request, with this object registered as its ad,
 * MRAID and leave-app listener. Load results come back through onAdReady, onAdFailed and
 * onNoAdReturned, which forward them to the stored AppNexus controller. show and isReady act only
 * once the ad reports ready. The interstitialAd and controller fields are set by requestAd and
 * cleared by destroy, so every callback checks them for null first.
 */
package com.garrotor.advert.mediation;

import android.app.Activity;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.appnexus.opensdk.MediatedInterstitialAdView;
import com.appnexus.opensdk.MediatedInterstitialAdViewController;
import com.appnexus.opensdk.ResultCode;
import com.appnexus.opensdk.TargetingParameters;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

/**
 * Verve interstitial ad custom event implementation for AppNexus mediation
 */
@Keep
public class VWAppNexusCustomEventInterstitial_Android extends VerveAppNexusCustomEvent implements MediatedInterstitialAdView, InterstitialAdListener, MRAIDListener, OnLeaveApplicationListener {

    /**
     * Prefix for every log line this adapter writes.
     */
    private static final String TAG = "VWAppNexusCustomEventInterstitial_Android";
    private InterstitialAd interstitialAd;
    /**
     * Stays null until requestAd passes the keyword check, and is null again after destroy; while
     * it is null, SDK results are dropped.
     */
    private MediatedInterstitialAdViewController controller = null;

    @Override
    public void requestAd(MediatedInterstitialAdViewController mediatedAdViewController, Activity activity,
                          String parameter, String adId, TargetingParameters targetingParameters) {
        // Runs before any check, so it happens even for requests that end early.
        ClassUsageReporter.report(getClass());
        // When the SDK is off, the method returns without creating an ad or calling the
        // controller.
        if(!VerveAdSDK.isOn(activity)) {
            Logger.logWarning("MEDIATION ERROR:", TAG + " - Please turn VerveAdSDK on to enable mediation.");
            return;
        }

        // The second argument tells the extras check whether a non-empty server parameter was
        // supplied.
        AppNexusExtras extras = getAndValidateExtras(TAG, !TextUtils.isEmpty(parameter), targetingParameters);

        String partnerKeyword = getAndValidatePartnerKeyword(activity, TAG, parameter, extras);
        // An empty keyword ends the request here, and, as with the SDK check, the controller gets
        // no callback.
        if(TextUtils.isEmpty(partnerKeyword)) {
            AdSdkLogger.logError(TAG + " - Partner keyword not provided, cannot request ad!");
            return;
        } else {
            AdSdkLogger.logInfo(TAG + " - Partner Keyword: " + partnerKeyword);
        }

        // Stored before the request is fired, because the load and failure callbacks forward only
        // while this is non-null.
        controller = mediatedAdViewController;
        // A tablet gets the TABLET fullscreen size and any other device gets PHONE.
        FullscreenAdSize verveAdSize = (Utils.isTablet(activity)) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdKeyword(partnerKeyword);
        interstitialAd.setInterstitialAdSize(verveAdSize);
        interstitialAd.setInterstitialAdListener(this);
        interstitialAd.setMraidListener(this);
        interstitialAd.setOnLeaveAppListener(this);
        // Fired last, after every listener is attached, so results have somewhere to go.
        interstitialAd.requestAd(extras.createAdRequest());
    }

    @Override
    public void show() {
        // Does nothing if the ad was destroyed or has not finished loading.
        if (interstitialAd != null && interstitialAd.isAdReady()) {
            interstitialAd.display();
            AdSdkLogger.logInfo(TAG + ": interstitial onPresentScreen()");
        }
    }

    @Override
    public boolean isReady() {
        return (interstitialAd != null) && interstitialAd.isAdReady();
    }

    @Override
    public void onDestroy() {
        destroy();
    }

    /**
     * Destroy the interstitial ad
     */
    public void destroy() {
        AdSdkLogger.logInfo(TAG + ": destroy interstitial ad");

        // Cleans up the SDK ad and drops both references, so a later ready or failure callback
        // finds a null controller and forwards nothing.
        if(interstitialAd != null) {
            interstitialAd.cleanUp();
            interstitialAd = null;
        }

        controller = null;
    }

    @Override
    public void onPause() {
        AdSdkLogger.logInfo(TAG + ": interstitial onPause()");
    }

    @Override
    public void onResume() {
        AdSdkLogger.logInfo(TAG + ": interstitial onResume()");
    }

    @Override
    public void onAdReady() {
        if(controller != null) {
            controller.onAdLoaded();
        }
    }

    @Override
    public void onAdFailed(AdError verveError) {
        if(controller != null) {
            // Utils.getAppNexusError translates the SDK error into an AppNexus ResultCode.
            controller.onAdFailed(Utils.getAppNexusError(verveError));
        }
    }

    @Override
    public void onNoAdReturned() {
        if(controller != null) {
            // A request with no fill is reported to AppNexus as UNABLE_TO_FILL.
            controller.onAdFailed(ResultCode.UNABLE_TO_FILL);
        }
    }

    @Override
    public void onAdClosed() {
        AdSdkLogger.logInfo(TAG + ": interstitial adAdClosed()");
    }

    @Override
    public void onStateChange(MRAIDState currentState) {
        // do nothing
    }

    @Override
    public void onClose(MRAIDState currentState) {
        // do nothing
    }

    @Override
    public void onLeaveApplication() {
        AdSdkLogger.logInfo(TAG + ": interstitial onLeaveApplication()");
    }
}
