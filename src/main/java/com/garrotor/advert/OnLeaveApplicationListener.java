package com.garrotor.advert;

/**
 * Told when an ad sends the user out of the app.
 */
public interface OnLeaveApplicationListener {
    void onLeaveApplication();
}
