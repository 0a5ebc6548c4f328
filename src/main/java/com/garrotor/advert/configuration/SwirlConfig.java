package com.garrotor.advert.configuration;

/**
 * Swirl beacon pinging: the pixel switch, the app key, the label, and its rates and intervals.
 */
public class SwirlConfig extends BaseConfig {
    static final String CONFIG_NAME = "swirl_config";

    private boolean pixel;
    private String appkey;
    private String label;
    private int pingRate;
    private int pingThreshold;
    private long scanInterval;
    private long wakeupInterval;

    SwirlConfig(String str) {
        super(str);
    }

    @Override
    void parse(String config) {
        super.parse(config);
        pixel = ConfigParser.getBoolean(config, "pixel", false);
        appkey = ConfigParser.findValue(config, "appkey", false, true);
        label = ConfigParser.findValue(config, "label", false, true);
        if (label == null) {
            label = "N/A";
        }
        pingRate = ConfigParser.parseIntOr(ConfigParser.findValue(config, "ping_rate", false, true), 0);
        pingThreshold = ConfigParser.parseIntOr(ConfigParser.findValue(config, "ping_threshold", false, true), 0);
        scanInterval = ConfigParser.getDurationMs(config, "scan_interval", 60000);
        wakeupInterval = ConfigParser.getDurationMs(config, "wakeup_interval", 3600000);
    }

    @Override
    protected String getName() {
        return CONFIG_NAME;
    }

    public boolean isPixel() {
        return pixel;
    }

    public String getAppkey() {
        return appkey;
    }

    public String getLabel() {
        return label;
    }

    public int getPingRate() {
        return pingRate;
    }

    public int getPingThreshold() {
        return pingThreshold;
    }

    public long getScanInterval() {
        return scanInterval;
    }

    public long getWakeupInterval() {
        return wakeupInterval;
    }
}
