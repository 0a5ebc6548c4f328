// Stand-in for the Google Mobile Ads SDK's AdMobExtras (not served by any registry here): the
// key-values an app passes with its request.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {
    private final Bundle extras;

    public AdMobExtras(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }
}
