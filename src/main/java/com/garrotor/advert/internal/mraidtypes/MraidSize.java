package com.garrotor.advert.internal.mraidtypes;

/**
 * An MRAID size, in dips.
 */
public class MraidSize {

    private final int width;
    private final int height;

    public MraidSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
