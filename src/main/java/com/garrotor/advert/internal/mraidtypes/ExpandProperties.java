package com.garrotor.advert.internal.mraidtypes;

/**
 * The MRAID expand properties an ad set: the size to expand to, or none for the default (the
 * whole screen).
 */
public class ExpandProperties {

    private final int width;
    private final int height;

    public ExpandProperties(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Whether the ad gave no size of its own. */
    public boolean isDefaultSize() {
        return width <= 0 || height <= 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
