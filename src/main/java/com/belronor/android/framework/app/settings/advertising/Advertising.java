package com.belronor.android.framework.app.settings.advertising;

import java.util.HashMap;
import java.util.Map;

/**
 * One ad configuration of a screen: the provider that serves it, its ad id (unit, keyword or
 * slot), the slot's size and the provider's parameters.
 */
public class Advertising {

    public static class SharedParams {
        public final Map<String, String> adParams = new HashMap<>();
    }

    public final SharedParams sharedParams = new SharedParams();
    private final String provider;
    private final String id;
    private final String size;

    /**
     * @param size the slot's size, a name of AdViewController.AdProvider.WSIAdSize (w320_h50 ...)
     */
    public Advertising(String provider, String id, String size) {
        this.provider = provider;
        this.id = id;
        this.size = size;
    }

    public String getSize() {
        return size;
    }

    public String getProvider() {
        return provider;
    }

    public String getId() {
        return id;
    }
}
