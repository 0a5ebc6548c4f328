package com.garrotor.advert.internal;

/**
 * Applies the orientation an ad's activity should have.
 */
public interface OrientationHandlerInterface {
    void checkOrientation();
}
