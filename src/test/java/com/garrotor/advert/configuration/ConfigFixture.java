package com.garrotor.advert.configuration;

/**
 * Configurations built from config strings, as the configuration server would send them.
 */
public final class ConfigFixture {
    private ConfigFixture() {
    }

    /** @param pairs config names and their strings, e.g. "location_config", "foreground=1 min" */
    public static Configuration configuration(String... pairs) throws Exception {
        Configuration configuration = new Configuration();
        configuration.configs = new Configs();
        for (int i = 0; i < pairs.length; i += 2) {
            Configs.class.getField(pairs[i]).set(configuration.configs, pairs[i + 1]);
        }
        configuration.initialize();
        return configuration;
    }
}
