package com.elnotec.sdk.regions;

/**
 * What happened to a signal: entered, exited, ranged in proximity, or a place verified.
 */
public enum SignalEventType {
    ENTRY,
    EXIT,
    PROXIMITY,
    PLACE
}
