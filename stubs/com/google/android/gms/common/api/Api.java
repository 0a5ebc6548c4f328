// Stand-in for Google Play Services' Api token (see GoogleApiClient), which no registry here serves.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
