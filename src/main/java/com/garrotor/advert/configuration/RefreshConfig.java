package com.garrotor.advert.configuration;

import java.util.concurrent.TimeUnit;

/**
 * How often the configuration is requested again
 */
public class RefreshConfig extends BaseIntervalConfig {
    static final String CONFIG_NAME = "refresh_config";

    RefreshConfig(String str) {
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
