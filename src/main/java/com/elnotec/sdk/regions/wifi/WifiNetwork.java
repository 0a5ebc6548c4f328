package com.elnotec.sdk.regions.wifi;

import android.annotation.TargetApi;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.support.annotation.Nullable;

import com.elnotec.sdk.actions.JsonConvertible;
import com.elnotec.sdk.actions.Trigger;
import com.elnotec.sdk.actions.TriggerDescriptor;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.regions.SignalOriginType;
import com.elnotec.system.logging.Logger2;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, but location is transient and is null after deserialization. The uuid is
 * serialized with the object.
 */
public final class WifiNetwork implements JsonConvertible, Trigger, Serializable {

    //----------------------------------------------------------------------------------------------
    // Properties
    //----------------------------------------------------------------------------------------------

    public String ssid;

    /**
     * Serialization UUID. Because SSID and BSSID do not contain any sort of constants or UUIDs,
     * we generate a UUID.randomUUID() for each BSSID wifi region. This value will be serialized
     * so that it can be used consistently between launches.
     */
    public UUID uuid;
    public int signalLevel;
    public transient RoxLocation location;
    /**
     * The ScanResult constructor sets this to 1. The WifiInfo constructor leaves it at 0.
     */
    public int seenCount = 0;
    public String bssid;
    public double lastSeen;

    //----------------------------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------------------------

    /**
     * Construct a WifiNetwork from a ScanResult object
     *
     * @param result - Android Scan result object
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    WifiNetwork(ScanResult result) {
        // The scan's SSID is used as given. Only the WifiInfo constructor strips quotes.
        this.ssid = result.SSID;
        this.signalLevel = result.level;
        this.location = LocationManager.getInstance().getRoxLocation();

        // The BSSID is uppercased, and a null BSSID becomes "", so these constructors never leave
        // bssid null.
        String rawValue = result.BSSID;

        if (rawValue != null) {
            rawValue = rawValue.toUpperCase();
        } else {
            rawValue = "";
        }

        this.bssid = rawValue;
        // Stamped with the time of the scan being processed, not the current time.
        this.lastSeen = WifiRegionMonitor.lastScanTime;
        // Every construction gets a fresh random uuid, so rebuilding a network from a new scan
        // changes it.
        this.uuid = UUID.randomUUID();
        this.seenCount = 1;
    }

    /**
     * Create a WifiNetwork from a WifiInfo object. This is used to create a region based off
     * of the current wifi connection.
     *
     * @param info WifiInfo instance representing a connected wifi region
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    WifiNetwork(WifiInfo info) {
        // WifiInfo.getSSID wraps UTF-8 names in double quotes. They are removed so the ssid is the
        // plain name.
        String id = info.getSSID();
        if (id != null) {
            id = id.replace("\"", "");
        } else {
            id = "";
        }

        this.ssid = id;
        this.signalLevel = info.getRssi();
        this.location = LocationManager.getInstance().getRoxLocation();

        String rawValue = info.getBSSID();

        if (rawValue != null) {
            rawValue = rawValue.toUpperCase();
        } else {
            rawValue = "";
        }

        this.bssid = rawValue;
        // Not from a scan, so lastSeen is the current time.
        this.lastSeen = System.currentTimeMillis();
        this.uuid = UUID.randomUUID();
    }

    //----------------------------------------------------------------------------------------------
    // State
    //----------------------------------------------------------------------------------------------

    /**
     * Return the connection state of the WifiNetwork by comparing the current BSSIDs
     *
     * @return is connected, or not
     */
    public final boolean isConnected() {
        // True for any WifiNetwork whose bssid matches the connected one ignoring case, not only
        // the same object.
        boolean result = WifiRegionMonitor.connectedRegion != null
            && WifiRegionMonitor.connectedRegion.bssid != null
            && WifiRegionMonitor.connectedRegion.bssid.equalsIgnoreCase(this.bssid);
        return result;
    }

    //----------------------------------------------------------------------------------------------
    // Helper
    //----------------------------------------------------------------------------------------------

    /**
     * Determine if we view the network in question as passing a threshold of 'accuracy' that we're
     * willing to associate with the current location. The 'location' attribute is not guaranteed
     * to be non-null.
     *
     * @param location - current location from Location Manager
     * @return - whether the location is known and its accuracy is below 100
     */
    static boolean isAccurate(@Nullable RoxLocation location) {
        // The threshold is strict: 99.5 passes, 100 fails, and a null location fails.
        return location != null && location.getAccuracy() < 100;
    }

    @Override
    public final TriggerDescriptor getDescriptor() {
        // A new descriptor is built on each call, keyed by bssid with type "wifi".
        return new TriggerDescriptor(this.bssid, "wifi");
    }

    @Override
    public final JSONObject toJson2() throws JSONException {
        // Returns the descriptor's JSON, not the toJson shape.
        return getDescriptor().toJson();
    }

    @Override
    public final SignalOriginType getOrigin() {
        return SignalOriginType.WIFI;
    }

    //----------------------------------------------------------------------------------------------
    // JSON
    //----------------------------------------------------------------------------------------------

    @Override
    public final JSONObject toJson() {
        JSONObject networkJson = new JSONObject();

        try {
            // putOpt skips nulls, so a null ssid leaves "name" out.
            networkJson.putOpt("id", this.bssid);
            networkJson.putOpt("name", this.ssid);
            networkJson.putOpt("origin_type", "wifi");
        } catch (JSONException e) {
            Logger2.debug("JSON Exception creating public geofence");
        }

        return networkJson;
    }
}
