// Stand-in for MoPub's error codes (see CustomEventBanner).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    ADAPTER_CONFIGURATION_ERROR,
    NETWORK_INVALID_STATE,
    NETWORK_NO_FILL
}
