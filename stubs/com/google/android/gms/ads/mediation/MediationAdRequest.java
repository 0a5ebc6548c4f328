// Stand-in for the Google Mobile Ads SDK's MediationAdRequest (not served by any registry here):
// what the mediation layer knows of the request; the adapters here read none of it.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
