package com.garrotor.advert.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {

    @Test
    public void booleansAreTrueOnlyForOneAndKeysMatchWholePairs() {
        String config = "a=1, b=true, c=0, d=, e=1=1, F=1";
        assertTrue(ConfigParser.getBoolean(config, "a", false));
        assertFalse(ConfigParser.getBoolean(config, "b", true));
        assertFalse(ConfigParser.getBoolean(config, "c", true));
        assertTrue(ConfigParser.getBoolean(config, "d", true));
        assertTrue(ConfigParser.getBoolean(config, "e", true));
        assertTrue(ConfigParser.getBoolean(config, "f", false));
        assertTrue(ConfigParser.getBoolean(null, "a", true));
    }

    @Test
    public void durationsTakeTheirUnitWithMinutesAsDefault() {
        assertEquals(300000, ConfigParser.parseDuration("5 min", 1));
        assertEquals(7200000, ConfigParser.parseDuration("2hours", 1));
        assertEquals(3 * 604800000L, ConfigParser.parseDuration("3 weeks", 1));
        assertEquals(2592000000L, ConfigParser.parseDuration("1 month", 1));
        assertEquals(90 * 60000, ConfigParser.parseDuration("90", 1));
        assertEquals(7 * 60000, ConfigParser.parseDuration("7 fortnights", 1));
        assertEquals(42, ConfigParser.parseDuration(null, 42));
        assertEquals(42, ConfigParser.parseDuration("min", 42));
        assertEquals(42, ConfigParser.parseDuration("soon", 42));
        assertEquals(45000, ConfigParser.getDurationMs("Interval = 45 seconds", "interval", 1));
    }

    @Test
    public void numbersKeepTheirSignOrFallBack() {
        assertEquals(-12, ConfigParser.getLongValue("n=-12 px", "n", 0));
        assertEquals(5, ConfigParser.getLongValue("n=1.5", "n", 5));
        assertEquals(5, ConfigParser.getLongValue("m=1", "n", 5));
        assertEquals(9, ConfigParser.parseIntOr("99999999999", 9));
        assertEquals(-1000, new LocationConfig("foreground_duration=-1 seconds").getForegroundDurationMs());
        assertEquals(-1, new LocationConfig("").getBackgroundDurationMs());
        assertEquals(1f, new BatteryConfig("low_threshold=150%").getLowThresholdPercentage(), 0f);
        assertEquals(0.05f, new BatteryConfig("low_threshold=-5%").getLowThresholdPercentage(), 0.0001f);
    }

    @Test
    public void includeAndExcludeListsDecideWhatIsCollected() {
        SupplementalDataConfig none = new SupplementalDataConfig("include=N/A, exclude=N/A");
        assertNull(none.getIncludes());
        CollectSettingsConfig all = new CollectSettingsConfig(none.getIncludes(), none.getExcludes());
        assertTrue(all.isCollect() && all.isTimeZone() && all.isRegion());

        SupplementalDataConfig some = new SupplementalDataConfig("exclude=settings_region;settings_bluetooth");
        assertEquals(Arrays.asList("settings_region", "settings_bluetooth"), some.getExcludes());
        CollectSettingsConfig settings = new CollectSettingsConfig(some.getIncludes(), some.getExcludes());
        assertTrue(settings.isCollect() && settings.isLanguage());
        assertFalse(settings.isRegion() || settings.isBluetooth());

        CollectSettingsConfig other = new CollectSettingsConfig(Arrays.asList("device"), null);
        assertFalse(other.isCollect() || other.isTimeZone());

        CollectSettingsConfig one = new CollectSettingsConfig(Arrays.asList("settings_timezone"), null);
        assertTrue(one.isCollect() && one.isTimeZone());
    }

    @Test
    public void configsAreEqualByTheirValues() throws Exception {
        assertEquals(new SwirlConfig("pixel=1, label=x"), new SwirlConfig("pixel=1, label=x"));
        assertFalse(new SwirlConfig("pixel=1").toString().equals(new SwirlConfig("pixel=0").toString()));
        assertEquals(new RefreshConfig("interval=1 day"), new RefreshConfig(""));

        Configuration loaded = ConfigFixture.configuration("swirl_config", "pixel=1");
        Configuration again = ConfigFixture.configuration("swirl_config", "pixel=1");
        assertEquals(loaded, again);
        assertEquals(loaded.hashCode(), again.hashCode());
    }
}
