package com.garrotor.advert;

import java.util.Map;

/**
 * Takes the tracking parameters of an ad request.
 */
public interface IAdTrackParams {
    void setAdTrackParams(Map<String, String> trackParams);
}
