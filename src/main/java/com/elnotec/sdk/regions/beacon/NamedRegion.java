package com.elnotec.sdk.regions.beacon;

import android.support.annotation.NonNull;

import com.elnotec.system.regions.BeaconRegionBase;

/**
 * Every beacon of one UUID, whatever its major and minor; its key is the UUID.
 */
public final class NamedRegion extends BeaconRegionBase {

    public NamedRegion(String uuid) {
        super(uuid, -1, -1, true);
        this.id = this.key;
    }

    @NonNull
    @Override
    public String getKey() {
        return name.toUpperCase();
    }

    @Override
    public boolean contains(String uuid, int major, int minor) {
        return name.equalsIgnoreCase(uuid);
    }
}
