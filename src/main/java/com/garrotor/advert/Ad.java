package com.garrotor.advert;

/**
 * An ad shown by an ad view.
 */
public interface Ad {
}
