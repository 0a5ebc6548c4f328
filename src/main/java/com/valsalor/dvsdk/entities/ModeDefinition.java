/*
 * Three modes, each tied to a string code from "1" to "3". fromString maps text read from
 * bootstrap JSON back to a mode.
 */
package com.valsalor.dvsdk.entities;

public enum ModeDefinition {
    PublisherMode("1"),
    AgencyMode("2"),
    AdvertiserMode("3");

    private final String value;

    ModeDefinition(String value) {
        this.value = value;
    }

    // returns the mode's value, not the enum name
    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Scans values() in order. Null or unknown text, such as "4", returns null rather than
     * throwing.
     */
    public static ModeDefinition fromString(String text) {
        if (text != null) {
            for (ModeDefinition mode : ModeDefinition.values()) {
                if (text.equalsIgnoreCase(mode.value)) {
                    return mode;
                }
            }
        }

        return null;
    }
}
