package com.elnotec.system.util;

/**
 * The wall clock, in milliseconds.
 */
public final class Clock {
    private Clock() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }
}
