package com.garrotor.advert.configuration;

/**
 * Which viewability trackers (IAS, Moat, DV) run on the ad web views, and DV's key.
 */
public class ViewabilityConfig extends BaseConfig {
    static final String CONFIG_NAME = "viewability_config";

    private boolean ias;
    private boolean moat;
    private boolean dv;
    private String dvApiKey;

    ViewabilityConfig(String str) {
        super(str);
    }

    @Override
    void parse(String config) {
        super.parse(config);
        ias = ConfigParser.getBoolean(config, "ias", false);
        moat = ConfigParser.getBoolean(config, "moat", false);
        dv = ConfigParser.getBoolean(config, "dv", false);
        dvApiKey = ConfigParser.findValue(config, "dv_api_key", false, true);
        if (dvApiKey == null) {
            dvApiKey = "";
        }
    }

    @Override
    protected String getName() {
        return CONFIG_NAME;
    }

    public boolean isIas() {
        return ias;
    }

    public boolean isMoat() {
        return moat;
    }

    public boolean isDV() {
        return dv;
    }

    public String getDVApiKey() {
        return dvApiKey;
    }
}
