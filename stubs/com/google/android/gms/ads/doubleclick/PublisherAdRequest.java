// Stand-in for the Google Mobile Ads SDK's PublisherAdRequest (not served by any registry here):
// its error codes, and a request with custom targeting and the custom events' extras.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PublisherAdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Map<Class<?>, Bundle> customEventExtras;
    private final Bundle customTargeting;

    private PublisherAdRequest(Builder builder) {
        customEventExtras = builder.customEventExtras;
        customTargeting = builder.customTargeting;
    }

    public Map<Class<?>, Bundle> getCustomEventExtras() {
        return customEventExtras;
    }

    public Bundle getCustomTargeting() {
        return customTargeting;
    }

    public static final class Builder {
        private final Map<Class<?>, Bundle> customEventExtras = new LinkedHashMap<>();
        private final Bundle customTargeting = new Bundle();

        public Builder addCustomEventExtrasBundle(Class<?> adapterClass, Bundle extras) {
            customEventExtras.put(adapterClass, extras);
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
