package com.belronor.android.framework.app.settings.advertising;

import java.util.HashMap;
import java.util.Map;

/**
 * One ad configuration of a screen: the provider that serves it, its ad id (unit, keyword or
 * slot) and the provider's parameters.
 */
public class Advertising {

    public static class SharedParams {
        public final Map<String, String> adParams = new HashMap<>();
    }

    public final SharedParams sharedParams = new SharedParams();
    private final String provider;
    private final String id;

    public Advertising(String provider, String id) {
        this.provider = provider;
        this.id = id;
    }

    public String getProvider() {
        return provider;
    }

    public String getId() {
        return id;
    }
}
