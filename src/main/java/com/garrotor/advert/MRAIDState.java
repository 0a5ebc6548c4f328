package com.garrotor.advert;

/**
 * The MRAID states of an ad.
 */
public enum MRAIDState {
    LOADING,
    DEFAULT,
    RESIZED,
    EXPANDED,
    HIDDEN
}
