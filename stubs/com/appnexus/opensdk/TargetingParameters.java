// Stand-in for AppNexus' targeting parameters (see MediatedInterstitialAdView), which the adapter
// takes and does not read.
package com.appnexus.opensdk;

public class TargetingParameters {
}
