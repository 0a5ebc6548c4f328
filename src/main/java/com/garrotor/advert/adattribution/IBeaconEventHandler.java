package com.garrotor.advert.adattribution;

import android.content.Context;

/**
 * iBeacon region reporting: the type-0 variant of the shared reporter logic.
 */
public class IBeaconEventHandler extends BeaconEventReporter {
	public static void reportStartEvent(Context context) {
		reportStartEvent(context, TYPE_IBEACON);
	}

	public static void reportEndEvent(Context context) {
		reportEndEvent(context, TYPE_IBEACON);
	}

	public static void reportDeviceNotSupported(Context context) {
		reportDeviceNotSupported(context, TYPE_IBEACON);
	}

	public static void reportEnterEvent(Context context, String uuid, String name) {
		reportEvent(context, getSource(TYPE_IBEACON), GeofenceEvent.EventType.ENTER, uuid, name);
	}

	public static void reportExitEvent(Context context, String uuid, String name) {
		reportExitEvent(context, getSource(TYPE_IBEACON), uuid, name);
	}
}
