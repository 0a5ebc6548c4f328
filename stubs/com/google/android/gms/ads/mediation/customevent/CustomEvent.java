// Stand-in for the Google Mobile Ads SDK's custom event base (not served by any registry here):
// the lifecycle calls the mediation layer passes on to an adapter.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEvent {
    void onDestroy();

    void onPause();

    void onResume();
}
