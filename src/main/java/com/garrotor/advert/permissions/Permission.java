package com.garrotor.advert.permissions;

import android.Manifest;

/**
 * The runtime permissions the SDK asks for.
 */
public enum Permission {
    WRITE_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION),
    COARSE_LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION);

    private final String name;

    Permission(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
