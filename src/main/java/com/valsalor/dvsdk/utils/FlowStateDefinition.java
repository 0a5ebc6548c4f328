/*
 * Names four ad flow states and turns an integer code into one of them.
 */
package com.valsalor.dvsdk.utils;

public enum FlowStateDefinition {
    adLoadedDef,
    adStartedDef,
    adStoppedDef,
    adPausedDef;

    /**
     * Codes 0 to 3 follow declaration order, so there fromInteger(i) equals values()[i]; any other
     * code, such as -1 or 4, yields adStoppedDef instead of throwing.
     */
    public static FlowStateDefinition fromInteger(int x){
        switch (x){
            case 0:
                return adLoadedDef;
            case 1:
                return adStartedDef;
            case 2:
                return adStoppedDef;
            case 3:
                return adPausedDef;
            default:
                return adStoppedDef;
        }
    }
}
