package com.garrotor.advert.configuration;

import java.util.concurrent.TimeUnit;

/**
 * Settings collect configuration
 */
public class SettingsConfig extends BaseIntervalConfig {
    static final String CONFIG_NAME = "settings_config";

    SettingsConfig(String str) {
        super(str);
    }

    @Override
    protected String getName() {
        return CONFIG_NAME;
    }

    @Override
    long getDefaultIntervalMs() {
        return TimeUnit.DAYS.toMillis(1);
    }
}
