package com.garrotor.advert.configuration;

/**
 * Processes collect configuration
 */
public class ProcessesConfig extends BaseIntervalConfig {
    static final String CONFIG_NAME = "processes_config";

    ProcessesConfig(String str) {
        super(str);
    }

    @Override
    protected String getName() {
        return CONFIG_NAME;
    }

    @Override
    long getDefaultIntervalMs() {
        return 0;
    }
}
