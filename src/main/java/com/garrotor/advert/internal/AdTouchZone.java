package com.garrotor.advert.internal;

import android.graphics.Point;

import com.garrotor.advert.Size;

/**
 * A zone of an ad, in dips from its origin, whose touches the ad ignores.
 */
public class AdTouchZone {

    private final Point origin;
    private final Size size;

    public AdTouchZone(Point origin, Size size) {
        this.origin = origin;
        this.size = size;
    }

    public Point getOrigin() {
        return origin;
    }

    public Size getSize() {
        return size;
    }
}
