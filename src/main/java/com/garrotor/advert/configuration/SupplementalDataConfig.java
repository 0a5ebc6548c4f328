package com.garrotor.advert.configuration;

import java.util.Arrays;
import java.util.List;

/**
 * Where and how often the collected payloads are delivered, and which data items are collected
 * (include/exclude lists, items separated by ';').
 */
public class SupplementalDataConfig extends BaseIntervalConfig {
    static final String CONFIG_NAME = "supp_data_config";

    /**
     * The endpoint of the default configuration, used when a configuration names none.
     */
    public static String defaultEndpoint;

    private String endpoint;
    private List<String> includes;
    private List<String> excludes;

    SupplementalDataConfig(String str) {
        super(str);
    }

    @Override
    void parse(String config) {
        super.parse(config);
        endpoint = ConfigParser.findValue(config, "endpoint", false, true);
        includes = list(ConfigParser.findValue(config, "include", true, true));
        excludes = list(ConfigParser.findValue(config, "exclude", true, true));
    }

    private static List<String> list(String value) {
        // "N/A" stands for no list, so every category stays on.
        if (value == null || value.isEmpty() || "n/a".equals(value)) {
            return null;
        }
        return Arrays.asList(value.split("\\s*;\\s*"));
    }

    @Override
    protected String getName() {
        return CONFIG_NAME;
    }

    @Override
    long getDefaultIntervalMs() {
        return Configuration.SIX_HOURS_MS;
    }

    public String getEndpoint() {
        return endpoint != null ? endpoint : defaultEndpoint;
    }

    public List<String> getIncludes() {
        return includes;
    }

    public List<String> getExcludes() {
        return excludes;
    }
}
