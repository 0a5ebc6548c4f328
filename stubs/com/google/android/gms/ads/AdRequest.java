// Stand-in for the Google Mobile Ads SDK's AdRequest (not served by any registry here): the
// error codes an ad load fails with, and a request carrying network extras.
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final AdMobExtras networkExtras;

    private AdRequest(AdMobExtras networkExtras) {
        this.networkExtras = networkExtras;
    }

    /** The extras the app added for the network, or null. */
    public AdMobExtras getNetworkExtras() {
        return networkExtras;
    }

    public static final class Builder {
        private AdMobExtras networkExtras;

        public Builder addNetworkExtras(AdMobExtras extras) {
            networkExtras = extras;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(networkExtras);
        }
    }
}
