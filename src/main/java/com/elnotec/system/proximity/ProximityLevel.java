package com.elnotec.system.proximity;

/**
 * How near a beacon is; nearer levels have lower ordinals.
 */
public enum ProximityLevel {
    IMMEDIATE,
    NEAR,
    FAR,
    UNKNOWN
}
