package com.garrotor.advert.adattribution;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.permissions.PermissionHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for performing location updates. These can be
 * background or periodic ones.
 */
class GeofenceLocationHandler implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		LocationListener {

	// Interval of periodic location updates
	private final static int updateInterval = 15 * 60 * 1000;
	// Fastest interval of periodic location updates
	private final static int fastestInterval = 15 * 60 * 1000;

	// This is just to keep track of instances for refresh calls
	private static final List<WeakReference<GeofenceLocationHandler>> instances = new ArrayList<>();

	private final Context context;
	// Client for accessing Google Play Services
	private GoogleApiClient client;

	static final String permissionWarning = "Please add/enable Location Permission";

	/**
	 * Keeps only the application context so a handler held in the static instance list never pins
	 * an Activity. If building the client throws, client stays null and the instance is not
	 * registered, so later calls fail inside their try blocks and only log the warning.
	 */
	public GeofenceLocationHandler(Context context) {
		this.context = context.getApplicationContext();
		try {
			client = new GoogleApiClient.Builder(this.context)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
			instances.add(new WeakReference<GeofenceLocationHandler>(this));
		} catch (Throwable ex) {
			Logger.logWarning(permissionWarning);
		}
	}

	/**
	 * Try to connect to Google Play Services
	 */
	public void connect() {
		Logger.logDebug("GeofenceLocationHandler - connect");
		try {
			// Skips the call while a connection is already up or pending; onConnected then applies
			// the update settings.
			if (!client.isConnected() && !client.isConnecting()) {
				client.connect();
			}
		} catch (Exception ex) {
			Logger.logWarning(permissionWarning);
		}
	}

	/**
	 * Disconnect from Google Play Services
	 */
	public void disconnect() {
		Logger.logDebug("GeofenceLocationHandler - disconnect");
		try {
			if (client.isConnected()) {
				// Updates are removed before disconnecting because removal needs a connected
				// client.
				LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
				client.disconnect();
			}
		} catch (Exception ex) {
			Logger.logWarning(permissionWarning);
		}
	}

	/**
	 * Get last known location, will return null if Google Play Services is not
	 * connected
	 *
	 * @return a Location object holding the last known location
	 */
	public Location getLastLocation() {
		Location location = null;
		try {
			if (client.isConnected()) {
				// The last known location is fuzzed before it is returned. The result is null when
				// not connected or when any call throws.
				location = Utils.getFuzzedLocation(LocationServices.FusedLocationApi.getLastLocation(client));
			}
		} catch (Exception ex) {
			Logger.logWarning(permissionWarning);
		}
		return location;
	}

	/**
	 * Google Play Services connection callback
	 *
	 * @param connectionHint bundle
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		Logger.logDebug("GeofenceLocationHandler - connected");
		updateLocationUpdates();
	}

	/**
	 * Google Play Services connection callback
	 *
	 * @param cause cause int
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		Logger.logDebug("GeofenceLocationHandler - connection suspended, cause: " + cause);
	}

	/**
	 * Google Play Services connection callback
	 *
	 * @param result connection result
	 */
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult result) {
		Logger.logDebug("GeofenceLocationHandler - connection error, code: " + result.getErrorCode());
	}

	/**
	 * Re-apply location update settings for all live GeofenceLocationHandler
	 * instances.
	 */
	static void refreshAll() {
		// Entries whose handler was garbage collected stay in the list and are skipped. The list
		// is never pruned and is not synchronized.
		for (int i = 0; i < instances.size(); i++) {
			GeofenceLocationHandler handler = instances.get(i).get();
			if (handler != null) {
				handler.updateLocationUpdates();
			}
		}
	}

	/**
	 * Start periodic location updates when diagnostic mode is enabled,
	 * otherwise stop them
	 */
	void updateLocationUpdates() {
		try {
			// Does nothing while disconnected. onConnected calls this again, so a refresh made
			// before connecting is not lost.
			if (client.isConnected()) {
				if (AdvAttributionSettings.isDiagnosticModeEnabled(context)) {
					Logger.logDebug("GeofenceLocationHandler - start periodic updates");
					LocationRequest request = LocationRequest.create();
					// High accuracy is requested only with fine permission, otherwise balanced
					// power. Both intervals are 15 * 60 * 1000 = 900000 ms, so updates arrive at
					// most every 15 minutes.
					request.setPriority(PermissionHelper.hasFINEPermission(context) ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
					request.setInterval(updateInterval);
					request.setFastestInterval(fastestInterval);
					LocationServices.FusedLocationApi.requestLocationUpdates(client, request, this);
				} else {
					LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
				}
			}
		} catch (Exception ex) {
			Logger.logWarning(permissionWarning);
		}
	}

	/**
	 * Location update callback, reports the new location as a
	 * GeofenceEvent.EventType.DIAGLOC event.
	 *
	 * @param location current location
	 */
	@Override
	public void onLocationChanged(Location location) {
		Logger.logDebug("GeofenceLocationHandler - location changed to " + location);
		// Each update becomes a DIAGLOC event with null region fields. The location passes through
		// unfuzzed here.
		SupportServiceUtils.dispatchGeofenceEvent(context, GeofenceEvent.EventType.DIAGLOC, null, null, location);
	}
}
