package com.elnotec.system.classes;

import java.util.HashMap;

/**
 * Reads engine options, giving the default for a missing map or key.
 */
public final class OptionsReader {

    private final HashMap<String, Object> options;

    public OptionsReader(HashMap<String, Object> options) {
        this.options = options;
    }

    public Object get(String key, Object defaultValue) {
        if (options == null || !options.containsKey(key) || options.get(key) == null) {
            return defaultValue;
        }
        return options.get(key);
    }
}
