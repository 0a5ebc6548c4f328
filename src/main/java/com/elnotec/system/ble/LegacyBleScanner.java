package com.elnotec.system.ble;

/** Bluetooth scanner for devices before Android 5.0 */
public final class LegacyBleScanner extends LocationHelper {

    /**
     * All scanning behavior comes from LocationHelper; this constructor runs its setup.
     */
    protected LegacyBleScanner() {
        super();
    }

}
