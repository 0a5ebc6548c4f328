package com.garrotor.advert;

/**
 * What an ad view is built with: the API of the ad server it requests its ads from.
 */
public interface VerveAdApi {
}
