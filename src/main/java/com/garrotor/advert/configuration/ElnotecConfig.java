package com.garrotor.advert.configuration;

/**
 * Proximity (Elnotec) engine settings: on/off, its API key and its start options.
 */
public class ElnotecConfig extends BaseConfig {
    static final String CONFIG_NAME = "elnotec_config";

    private boolean enabled;
    private String apiKey;
    private boolean targetingLimited;
    private boolean muteBluetoothAlert;

    ElnotecConfig(String str) {
        super(str);
    }

    @Override
    void parse(String config) {
        super.parse(config);
        enabled = ConfigParser.getBoolean(config, "enabled", false);
        apiKey = ConfigParser.findValue(config, "api_key", false, true);
        if (apiKey == null) {
            // the handler then builds the key from the partner keyword and the app
            apiKey = "N/A";
        }
        targetingLimited = ConfigParser.getBoolean(config, "limit_ad_targeting", false);
        muteBluetoothAlert = ConfigParser.getBoolean(config, "mute_bluetooth_alert", false);
    }

    @Override
    protected String getName() {
        return CONFIG_NAME;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getApiKey() {
        return apiKey;
    }

    public boolean isTargetingLimited() {
        return targetingLimited;
    }

    public boolean isMuteBluetoothAlert() {
        return muteBluetoothAlert;
    }
}
