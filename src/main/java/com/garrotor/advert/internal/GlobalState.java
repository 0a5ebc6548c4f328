package com.garrotor.advert.internal;

/**
 * State shared by every ad: whether one is expanded.
 */
public final class GlobalState {

    private static boolean adExpanded;

    private GlobalState() {
    }

    public static void setAdExpanded(boolean expanded) {
        adExpanded = expanded;
    }

    public static boolean isAdExpanded() {
        return adExpanded;
    }
}
