package com.elnotec.system.beacon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.system.proximity.ProximityLevel;

import java.util.Locale;

/**
 * One sighting of an iBeacon: its identity, signal strength and the distance estimated from it.
 */
public class BeaconReading {

    public String uuid;
    public int major;
    public int minor;
    public int rssi;
    /** Estimated distance in meters; negative when unknown. */
    public double accuracy = -1;
    public ProximityLevel proximity = ProximityLevel.UNKNOWN;

    public BeaconReading(String uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public BeaconReading(@NonNull BeaconReading reading) {
        this(reading.uuid, reading.major, reading.minor);
        this.rssi = reading.rssi;
        this.accuracy = reading.accuracy;
        this.proximity = reading.proximity;
    }

    public ProximityLevel getProximity() {
        return proximity;
    }

    public String getIdentifier() {
        return (uuid + ":" + major + ":" + minor).toUpperCase(Locale.US);
    }

    public String getDescription() {
        return getIdentifier() + " rssi " + rssi + " at " + String.format(Locale.US, "%.2f", accuracy) + " m (" + proximity + ")";
    }

    /**
     * Reads an iBeacon advertisement: the Apple manufacturer prefix 4C 00 02 15, then the 16-byte
     * UUID, major, minor and the measured power at one meter. Null when the record is no iBeacon.
     */
    @Nullable
    public static BeaconReading fromScanRecord(byte[] scanRecord, int rssi) {
        for (int start = 0; start + 25 <= scanRecord.length; start++) {
            if ((scanRecord[start] & 0xff) == 0x4c && scanRecord[start + 1] == 0x00
                    && scanRecord[start + 2] == 0x02 && scanRecord[start + 3] == 0x15) {
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < 16; i++) {
                    hex.append(String.format(Locale.US, "%02x", scanRecord[start + 4 + i] & 0xff));
                    if (i == 3 || i == 5 || i == 7 || i == 9) {
                        hex.append('-');
                    }
                }
                int major = ((scanRecord[start + 20] & 0xff) << 8) | (scanRecord[start + 21] & 0xff);
                int minor = ((scanRecord[start + 22] & 0xff) << 8) | (scanRecord[start + 23] & 0xff);
                int txPower = scanRecord[start + 24];
                BeaconReading reading = new BeaconReading(hex.toString().toUpperCase(Locale.US), major, minor);
                reading.rssi = rssi;
                reading.accuracy = distance(txPower, rssi);
                reading.proximity = reading.accuracy < 0 ? ProximityLevel.UNKNOWN
                        : reading.accuracy < 0.5 ? ProximityLevel.IMMEDIATE
                        : reading.accuracy < 4 ? ProximityLevel.NEAR : ProximityLevel.FAR;
                return reading;
            }
        }
        return null;
    }

    private static double distance(int txPower, int rssi) {
        if (rssi == 0 || txPower == 0) {
            return -1;
        }
        double ratio = rssi * 1.0 / txPower;
        return ratio < 1.0 ? Math.pow(ratio, 10) : 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }
}
