/*
 * Describes the device section of the configuration, registered under the name device_config, with
 * a default interval of one day.
 */
package com.garrotor.advert.configuration;

import java.util.concurrent.TimeUnit;

/**
 * Device configuration
 */
public class DeviceConfig extends BaseIntervalConfig {
    static final String CONFIG_NAME = "device_config";


    DeviceConfig(String str) {
        super(str);
    }

    @Override
    protected String getName() {
        return CONFIG_NAME;
    }

    @Override
    long getDefaultIntervalMs() {
        // One day is 86,400,000 ms.
        return TimeUnit.DAYS.toMillis(1);
    }
}
