package com.garrotor.advert;

/**
 * The sizes of a banner ad, in dips.
 */
public enum AdSize {
    BANNER(320, 50),
    MEDIUM_RECTANGLE(300, 250),
    TABLET_BANNER(728, 90);

    private final int width;
    private final int height;

    AdSize(int width, int height) {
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
