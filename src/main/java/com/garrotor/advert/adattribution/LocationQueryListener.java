package com.garrotor.advert.adattribution;

import java.util.List;

/**
 * Receives the regions fetched from the location server, or the failure.
 */
interface LocationQueryListener {
    void onSuccess(List<Object> results);

    void onFailure(Exception e);
}
