/*
 * Keeps the enabled engine features as an integer bitmask in a lazily created singleton and
 * answers per-feature checks against it. Each Feature constant except NONE owns one distinct bit,
 * so a set is the OR of its members' masks, while NONE's -1 has every bit set.
 */
package com.elnotec.sdk.state;

import android.support.annotation.NonNull;

import com.elnotec.system.logging.Logger2;

public final class FeatureSet {

	/**
	 * Starts with only NEARBY_BEACONS (bit 0x1) enabled.
	 */
	public int features = Feature.NEARBY_BEACONS.bitmask;

	/**
	 * Public and mutable, so code that assigns it directly bypasses getInstance.
	 */
	public static FeatureSet instance;

	protected FeatureSet() {
		Logger2.debug("Initail feature set: ");
		// Field initializers run before this body, so this first log always shows only nearby
		// beacons enabled.
		logFeatures();
	}

	@NonNull
	public static FeatureSet getInstance() {
		if (instance == null) {
			instance = new FeatureSet();
		}
		return instance;
	}

	// NONE is a special case because it doesn't represent
	// any features whatsoever, but in our scheme -1 can represent
	// any feature set.
	public final boolean isEnabled(@NonNull Feature feature) {
		if (feature == Feature.NONE) {
			// NONE matches only when the mask is exactly -1, not when it is 0.
			return (features == Feature.NONE.bitmask);
		}
		else {
			// For example, features 0x5 enables NEARBY_BEACONS and NEARBY_LOCATION: 0x5 & 0x4 is
			// 4, while 0x5 & 0x2 is 0, so NEARBY_TIMER reads as disabled.
			return ((features & feature.bitmask) > 0);
		}
	}

	/**
	 * Logs one line for each feature except NONE, using isEnabled against the current mask.
	 */
	public final void logFeatures() {
		Logger2.debug("Nearby beacons feature " + (isEnabled(Feature.NEARBY_BEACONS) ? "ENABLED" : "DISABLED"));
		Logger2.debug("Nearby timer feature " + (isEnabled(Feature.NEARBY_TIMER) ? "ENABLED" : "DISABLED"));
		Logger2.debug("Nearby locations feature " + (isEnabled(Feature.NEARBY_LOCATION) ? "ENABLED" : "DISABLED"));
		Logger2.debug("Dwell actions feature " + (isEnabled(Feature.DWELL_ACTIONS) ? "ENABLED" : "DISABLED"));
		Logger2.debug("Manual Geofence Monitoring feature " + (isEnabled(Feature.MANUAL_GEOFENCE_MONITORING) ? "ENABLED" : "DISABLED"));
		Logger2.debug("Georegion Verification feature " + (isEnabled(Feature.REQUIRE_GEOFENCE_VERIFICATION) ? "ENABLED" : "DISABLED"));
		Logger2.debug("Place verification OFF feature " + (isEnabled(Feature.PLACE_VERIFICATION_OFF) ? "ENABLED" : "DISABLED"));
		Logger2.debug("WiFi connection logging OFF feature " + (isEnabled(Feature.WIFI_CONNECTION_LOGGING_OFF) ? "ENABLED" : "DISABLED"));
		Logger2.debug("WiFi connection actions OFF feature " + (isEnabled(Feature.WIFI_CONNECTION_ACTIONS_OFF) ? "ENABLED" : "DISABLED"));
		Logger2.debug("WiFi scanning logging ON feature" + (isEnabled(Feature.WIFI_SCANNING_LOGGING_ON) ? "ENABLED" : "DISABLED"));
		Logger2.debug("WiFi scanning actions ON feature " + (isEnabled(Feature.WIFI_SCANNING_ACTIONS_ON) ? "ENABLED" : "DISABLED"));
	}

	public enum Feature {
		NONE(-1),
		NEARBY_BEACONS(	0x1),
		NEARBY_TIMER(	0x2),
		NEARBY_LOCATION(0x4),
		DWELL_ACTIONS(	0x8),
		MANUAL_GEOFENCE_MONITORING(	0x10), 	// 16
		REQUIRE_GEOFENCE_VERIFICATION(	0x20), 	// 32
		PLACE_VERIFICATION_OFF(	0x40), 	// 64
		WIFI_CONNECTION_LOGGING_OFF(	0x80),	// 128
		WIFI_CONNECTION_ACTIONS_OFF(	0x100),	// 256
		WIFI_SCANNING_LOGGING_ON(		0x200),	// 512
		WIFI_SCANNING_ACTIONS_ON(	0x400);

		private int bitmask;

		private Feature(int bitmask) {
			this.bitmask = bitmask;
		}

	}
}
