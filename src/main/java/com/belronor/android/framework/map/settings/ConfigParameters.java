package com.belronor.android.framework.map.settings;

import java.util.HashMap;
import java.util.Map;

/**
 * Named configuration values a component is set up with.
 */
public class ConfigParameters {
    private final Map<String, String> values = new HashMap<>();

    public ConfigParameters put(String name, String value) {
        values.put(name, value);
        return this;
    }

    public String get(String name) {
        return values.get(name);
    }
}
