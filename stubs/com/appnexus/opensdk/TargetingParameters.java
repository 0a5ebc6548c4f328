// Stand-in for AppNexus' targeting parameters (see MediatedInterstitialAdView): the custom
// keywords of a request.
package com.appnexus.opensdk;

import android.util.Pair;

import java.util.ArrayList;

public class TargetingParameters {

    private final ArrayList<Pair<String, String>> customKeywords = new ArrayList<>();

    public ArrayList<Pair<String, String>> getCustomKeywords() {
        return customKeywords;
    }
}
