package com.belronor.android.framework.app.settings;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the app's settings objects, one of each kind, each made with the application context
 * and keeping its values on the device.
 */
public class WSIAppSettingsManager {
    private final Context context;
    private final Map<Class<?>, Object> settings = new HashMap<>();

    public WSIAppSettingsManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized <T> T getSettings(Class<T> type) {
        Object instance = settings.get(type);
        if (instance == null) {
            try {
                instance = type.getConstructor(Context.class).newInstance(context);
            } catch (Exception e) {
                throw new IllegalArgumentException("No settings of type " + type.getName(), e);
            }
            settings.put(type, instance);
        }
        return type.cast(instance);
    }
}
