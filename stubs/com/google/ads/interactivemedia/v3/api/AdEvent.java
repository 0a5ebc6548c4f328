// Stand-in for the IMA SDK's ad event: a step of the ad's playback, with its data.
package com.google.ads.interactivemedia.v3.api;

import java.util.Collections;
import java.util.Map;

public class AdEvent {
    public enum AdEventType {
        LOADED, CONTENT_PAUSE_REQUESTED, STARTED, PAUSED, RESUMED, COMPLETED, ALL_ADS_COMPLETED,
        CONTENT_RESUME_REQUESTED, LOG
    }

    private final AdEventType type;
    private final Map<String, String> adData;

    AdEvent(AdEventType type, Map<String, String> adData) {
        this.type = type;
        this.adData = adData != null ? adData : Collections.<String, String>emptyMap();
    }

    public AdEventType getType() {
        return type;
    }

    public Map<String, String> getAdData() {
        return adData;
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }
}
