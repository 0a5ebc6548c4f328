package com.garrotor.advert.internal;

import android.app.Activity;
import android.graphics.Point;

import java.lang.ref.WeakReference;

/**
 * Tells the ad its new size when the expanded ad's screen turns.
 */
class MRAIDOrientationHandler implements OrientationHandlerInterface {
    private final WeakReference<Activity> activityRef;
    private final MRAIDBridge mraidBridge;

    MRAIDOrientationHandler(Activity activity, MRAIDBridge mraidBridge) {
        this.activityRef = new WeakReference<>(activity);
        this.mraidBridge = mraidBridge;
    }

    @Override
    public void checkOrientation() {
        Activity activity = activityRef.get();
        if (activity != null && !mraidBridge.isAdViewDestroyed()) {
            Point screen = Utils.getScreenSize(activity);
            mraidBridge.onSizeChange(screen.x, screen.y);
        }
    }
}
