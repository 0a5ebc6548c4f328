/*
 * Caches the device's last known GPS location in static fields shared by all instances. It
 * refreshes at most once per interval of at least five minutes, and only when fine-location
 * permission is granted and the GPS provider is enabled. getLocation returns the cached value,
 * which is null until a read has happened.
 */
package com.valsalor.dvsdk.managers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import androidx.core.content.ContextCompat;

import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.utils.LogsDispatcher;

/**
 * This manager class handle all Location services.
 *Components directly check for location permission and action status.
 */
public class LocationService {

    private static final long MINUTE = 60 * 1000;
    /**
     * Static, so the cached location and its timestamp outlive any one instance.
     */
    private static Location location = null;
    private final LogsDispatcher logsDispatcher;
    private static long locationTimeReceived = 0;

    LocationService(LogsDispatcher logsDispatcher) {
        this.logsDispatcher = logsDispatcher;
    }

    @SuppressLint("MissingPermission")
    void initLocationService(Context applicationContext, int locationRefreshTime) {
        int timeMinutes = locationRefreshTime;

        // Example: a refresh time of 3 becomes 5, so a new read waits 300000 ms after the last
        // one.
        if (timeMinutes < 5)
            timeMinutes = 5;

        // MINUTE is a long, so the product is computed in long; the initial timestamp of 0 lets
        // the first eligible call read.
        if (locationTimeReceived + (timeMinutes * MINUTE) < System.currentTimeMillis()) {
            int success = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION);
            if (success == PackageManager.PERMISSION_GRANTED) {
                try {
                    LocationManager locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
                    boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                    if (isGPSEnabled) {
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        // The timestamp advances only when GPS was enabled, so after a call with
                        // GPS off the next call tries again.
                        locationTimeReceived = System.currentTimeMillis();
                    }
                } catch (Exception ex) {
                    // Any failure is logged and leaves the previous location and timestamp in
                    // place.
                    logsDispatcher.dispatchMessage(ex.getMessage(), LogLevel.ERROR);
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Gets user location
     *
     * @return {@link Location} object
     */
    public static Location getLocation() {
        return location;
    }


}
