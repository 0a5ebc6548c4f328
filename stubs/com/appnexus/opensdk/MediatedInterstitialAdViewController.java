// Stand-in for AppNexus' mediation controller (see MediatedInterstitialAdView): it takes the
// adapter's outcome.
package com.appnexus.opensdk;

public class MediatedInterstitialAdViewController {

    private boolean loaded;
    private ResultCode failure;

    public void onAdLoaded() {
        loaded = true;
    }

    public void onAdFailed(ResultCode code) {
        failure = code;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public ResultCode getFailure() {
        return failure;
    }
}
