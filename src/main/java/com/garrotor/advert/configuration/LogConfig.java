package com.garrotor.advert.configuration;

/**
 * The log level the server asks for, as android.util.Log's constants; -1 when none is given.
 */
public class LogConfig extends BaseConfig {
    static final String CONFIG_NAME = "log_config";
    private static final String LOG_LEVEL_KEY = "log_level";

    private int logLevel;

    LogConfig(String str) {
        super(str);
    }

    @Override
    void parse(String config) {
        super.parse(config);
        logLevel = ConfigParser.parseIntOr(ConfigParser.findValue(config, LOG_LEVEL_KEY, false, true), -1);
    }

    @Override
    protected String getName() {
        return CONFIG_NAME;
    }

    public int getLogLevel() {
        return logLevel;
    }
}
