package com.belronor.android.framework.map.settings.rasterlayer;

/**
 * How fast a radar's sweep arm turns on the map.
 */
public enum SweepArmSpeed {
    SLOW, NORMAL, FAST
}
