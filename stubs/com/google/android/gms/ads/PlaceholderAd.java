// Part of the Google Mobile Ads stand-in: the plain ad the stand-in's ad views show when an ad
// is served to them directly (no ad server is rebuilt): a labelled block of the ad's size.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public final class PlaceholderAd {
    private PlaceholderAd() {
    }

    public static TextView create(Context context, String adUnitId) {
        TextView ad = new TextView(context);
        ad.setText("Ad " + adUnitId);
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(Color.rgb(0x37, 0x47, 0x4f));
        ad.setTextColor(Color.WHITE);
        return ad;
    }
}
