// Stand-in for AppNexus' mediated interstitial adapter interface, which no registry here serves:
// what the AppNexus SDK calls on an adapter it instantiates by name.
package com.appnexus.opensdk;

import android.app.Activity;

public interface MediatedInterstitialAdView {

    void requestAd(MediatedInterstitialAdViewController controller, Activity activity, String parameter,
            String adId, TargetingParameters targetingParameters);

    void show();

    boolean isReady();

    void onDestroy();

    void onPause();

    void onResume();
}
