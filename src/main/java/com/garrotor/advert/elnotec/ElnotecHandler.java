/*
 * Starts, reconfigures and stops the Elnotec engine, and forwards its entry and exit broadcasts to
 * ElnotecEventHandler. start hands the engine an API key and an options map built from
 * ElnotecConfig. Once the engine calls onELNOTECEngineStarted, the handler sets the device alias
 * and registers ElnotecEventReceiver, which turns each broadcast into an enter or exit report.
 * reinit compares the stored keyword, device id, API key and config summary with the new values to
 * choose between a full restart, a live options update or nothing. destroy stops the engine and
 * unregisters the receiver.
 */
package com.garrotor.advert.elnotec;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elnotec.sdk.ELNOTECEngine;
import com.elnotec.sdk.ELNOTECEngineListener;
import com.elnotec.sdk.actions.ActionTriggerEvent;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.sdk.messages.ROXEventInfo;
import com.elnotec.sdk.messages.ELNOTECSignal;
import com.elnotec.sdk.regions.SignalOriginType;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.exceptions.GooglePlayServicesMissingException;
import com.elnotec.system.exceptions.IncorrectContextException;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.adattribution.MonitoredType;
import com.garrotor.advert.adattribution.ElnotecEventHandler;
import com.garrotor.advert.configuration.ElnotecConfig;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.permissions.PermissionHelper;

import java.util.HashMap;

public class ElnotecHandler implements ELNOTECEngineListener {

	private static final String TAG = "ElnotecHandler";

	private final Context context;
	private ElnotecEventReceiver eventReceiver;
	/**
	 * Holds the key as read from config, not the one start may derive from it. The "N/A" starting
	 * value means the first reinit with any other key counts as a change.
	 */
	private String apiKey = "N/A";
	/**
	 * Text form of the two config flags that updateEngineOptions can change in place; reinit
	 * compares it to decide whether an options update is needed.
	 */
	private String lastConfigSummary;
	private String partnerKeyword;
	private String deviceId;

	public ElnotecHandler(Context context) {
		this.context = context;
	}

	/**
	 * A change in keyword, device id or API key needs a full restart, because these are used at
	 * engine start or in the started callback. A change in only the config flags is pushed to the
	 * running engine. Each comparison counts null-to-value and value-to-null as a change, but
	 * null-to-null as unchanged.
	 */
	public void reinit(Application application, String partnerKeyword, String deviceId, @NonNull ElnotecConfig config) {
		boolean partnerKeywordChanged = false;
		if (this.partnerKeyword == null && partnerKeyword != null) {
			partnerKeywordChanged = true;
		} else if (this.partnerKeyword != null && !this.partnerKeyword.equals(partnerKeyword)) {
			partnerKeywordChanged = true;
		}

		boolean deviceIdChanged = false;
		if (this.deviceId == null && deviceId != null) {
			deviceIdChanged = true;
			AdSdkLogger.logDebug("ElnotecHandler - deviceIdChanged: " + deviceId);
		} else if (this.deviceId != null && !this.deviceId.equals(deviceId)) {
			deviceIdChanged = true;
			AdSdkLogger.logDebug("ElnotecHandler - deviceIdChanged: " + deviceId);
		}

		boolean apiKeyChanged = false;
		String newApiKey = config.getApiKey();
		// newApiKey must not be null here, or equals throws. The field is set before start runs,
		// and start stores the same value again.
		if (!newApiKey.equals(apiKey)) {
			apiKey = newApiKey;
			apiKeyChanged = true;
			AdSdkLogger.logDebug("ElnotecHandler - apiKeyChanged: " + apiKey);
		}
		
		boolean configChanged = false;
		String configSummary = describeConfig(config);
		// A null summary means start has never run, so the first reinit always counts the config
		// as changed.
		if (lastConfigSummary == null || !lastConfigSummary.equals(configSummary)) {
			lastConfigSummary = configSummary;
			configChanged = true;
			AdSdkLogger.logDebug("ElnotecHandler - configChanged: " + lastConfigSummary);
		}

		// The running engine is stopped before start launches it again. start then records the new
		// keyword and device id for later comparisons.
		if (apiKeyChanged || partnerKeywordChanged || deviceIdChanged) {
			stopEngine();
			start(application, partnerKeyword, deviceId, config);
			AdSdkLogger.logDebug("ElnotecHandler - Reinit Elnotec on partner keyword change.");
		} else if (configChanged) {
			// Only the options map is replaced here; this branch leaves the alias and the receiver
			// as they are.
			ELNOTECEngine.updateEngineOptions(buildEngineOptions(config));
			AdSdkLogger.logDebug("ElnotecHandler - Update Elnotec options on config changed.");
		} else {
			AdSdkLogger.logDebug("ElnotecHandler - Reinit of Elnotec not needed.");
		}
	}

	/**
	 * Covers only targetingLimited and muteBluetoothAlert. The location option, which comes from
	 * the permission check, is not part of it, so a permission change alone does not trigger an
	 * options update.
	 */
	private String describeConfig(@NonNull ElnotecConfig config) {
		return new StringBuilder()
				.append("targetingLimited: ").append(config.isTargetingLimited())
				.append(", muteBLA: ").append(config.isMuteBluetoothAlert())
				.toString();
	}

	public void start(Application application, String partnerKeyword, String deviceId, @NonNull ElnotecConfig config) {
		this.partnerKeyword = partnerKeyword;
		this.deviceId = deviceId;

		lastConfigSummary = describeConfig(config);
		AdSdkLogger.logDebug("ElnotecHandler - start with"
				+ " - partnerKeyword: " + this.partnerKeyword
				+ ", deviceId: " + deviceId
				+ ", config: " + lastConfigSummary);

		String apiKey = config.getApiKey();
		this.apiKey = apiKey;
		// With no configured key, one is derived from the keyword and package name. For example,
		// keyword "kw" and package "com.example.app" give "kw-com.example.app", and a null keyword
		// gives "-com.example.app".
		if ("N/A".equals(apiKey)) {
			apiKey = (this.partnerKeyword == null ? "" : this.partnerKeyword) + "-" + application.getPackageName();
		}
		AdSdkLogger.logDebug("ElnotecHandler - API Key: " + apiKey);

		// Start failures are logged and swallowed, so callers of start and reinit get no
		// exception.
		try {
			ELNOTECEngine.startEngineWithOptions(application, apiKey, buildEngineOptions(config), ElnotecHandler.this);
		} catch (MissingApplicationIdException e) {
			Logger.logError("ElnotecHandler - Missing Application ID!");
		} catch (IncorrectContextException e) {
			Logger.logError("ElnotecHandler - Incorrect context passed!");
		} catch (GooglePlayServicesMissingException e) {
			Logger.logError("ElnotecHandler - Google Play services missing!");
		} catch (Exception e) {
			Logger.logError("ElnotecHandler - e: " + e.getMessage());
		}
	}

	private void stopEngine() {
		// Stopping is skipped when the engine is not running, so destroy and reinit can call this
		// whether or not a start succeeded.
		if (ELNOTECEngine.isELNOTECEngineRunning() ) {
			ELNOTECEngine.stop();
		}
		AdSdkLogger.logDebug("Elnotec stop!");
	}
	
	public void activateLocation() {
		// The options at start deactivate location when the fine location permission is missing.
		// This turns location on later, but only while the engine runs and location is still off.
		if (ELNOTECEngine.isELNOTECEngineRunning() && !ELNOTECEngine.isLocationActivated()) {
			AdSdkLogger.logDebug("ElnotecHandler - activate location");
			ELNOTECEngine.activateLocation();
		}
	}

	public void destroy() {
		stopEngine();
		// The field is set to null after unregistering, so a second destroy does not unregister
		// the same receiver again, which would throw.
		if (eventReceiver != null) {
			context.unregisterReceiver(eventReceiver);
			eventReceiver = null;
		}
	}

	private HashMap<String, Object> buildEngineOptions(ElnotecConfig config) {
		HashMap<String, Object> options = new HashMap<>();
		options.put(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT, config.isMuteBluetoothAlert());
		options.put(ROXConsts.ENGINE_OPTIONS_START_LIMIT_AD_TARGETING, config.isTargetingLimited());
		// Location starts deactivated exactly when the fine location permission is missing.
		options.put(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, !PermissionHelper.hasFINEPermission(context));
		return options;
	}
	
	private void registerEventReceiver(Context context) {
		// Register Receiver, replacing the one of an earlier start
		if (eventReceiver != null) {
			context.unregisterReceiver(eventReceiver);
		}
		eventReceiver = new ElnotecEventReceiver();
		IntentFilter filter = new IntentFilter("com.elnotec.sdk.elnotec_event");
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it. Older versions register without that flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(eventReceiver, filter);
		}
	}

	@Override 
	public void onELNOTECEngineStarted() {
		
		AdSdkLogger.logDebug("Elnotec engine started!");
		
		// Report to ElnotecEventHandler.
		ElnotecEventHandler.reportStartEvent(context);

		try {
			// The alias is the device id, or an empty string when none is known. Alias failures,
			// whether reported through the callback or thrown, are only logged, so receiver
			// registration below still happens.
			ELNOTECEngine.setAlias(deviceId != null ? deviceId : "", new ELNOTECStatusCallback() {
				@Override public void onSuccess(String s) {
					AdSdkLogger.logDebug("ElnotecHandler - set alias success: " + s);
				}
				@Override public void onFailure(String s) {
					Logger.logWarning("ElnotecHandler - set alias failure!");
					AdSdkLogger.logDebug("ElnotecHandler - set alias failure: " + s);
				}
			});
		} catch (Exception e) {
			Logger.logWarning("ElnotecHandler - set alias failure: " + e.getMessage());
		}

		registerEventReceiver(context);
	}

	@Override public void onELNOTECEngineStopped() {
		
		AdSdkLogger.logDebug("Elnotec engine stopped!");
		
		// Report to ElnotecEventHandler.
		ElnotecEventHandler.reportEndEvent(context);
	}
	
	/**
	 * GEOFENCE is reported as REGION, and any other origin type falls through to UNKNOWN. A null
	 * type throws in the switch, and the receiver's catch handles it.
	 */
	private MonitoredType toMonitoredType(SignalOriginType type) {
		switch (type) {
			case BEACON: return MonitoredType.BEACON;
			case GEOFENCE: return MonitoredType.REGION;
			case PLACE: return MonitoredType.PLACE;
			case WIFI: return MonitoredType.WIFI;
		}
		return MonitoredType.UNKNOWN;
	}
	
	/**
	 * Any failure, such as a missing rox_event_data extra or a null signal, lands in the catch,
	 * and the broadcast is dropped after logging.
	 */
	private class ElnotecEventReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			try {
				// Fetch event.
				ROXEventInfo eventInfo = (ROXEventInfo)intent.getSerializableExtra("rox_event_data");
				ELNOTECSignal signal = eventInfo.getELNOTECSignal();
				
				// Check event type.
				ActionTriggerEvent eventType = eventInfo.getELNOTECAction().getTriggerEvent();

				boolean hasSignalName = !TextUtils.isEmpty(signal.getName());
				// Only ENTRY and EXIT are handled, and other trigger events are ignored. Events
				// whose signal name is null or empty are logged but not reported.
				if (eventType == ActionTriggerEvent.ENTRY) {

					AdSdkLogger.logDebug("ElnotecHandler - enter, name: " + signal.getName() + ", type: " + signal.getType());
					
					// Report to ElnotecEventHandler.
					if (hasSignalName) {
						ElnotecEventHandler.reportEnterEvent(context, signal.getId(), signal.getName(), eventInfo.getEventLocation(), toMonitoredType(signal.getType()));
					} else {
						AdSdkLogger.logDebug("ElnotecHandler - event not reported, signal name is empty!");
					}
				} else if (eventType == ActionTriggerEvent.EXIT) {

					AdSdkLogger.logDebug("ElnotecHandler - exit, name: " + signal.getName() + ", type: " + signal.getType());

					// Report to ElnotecEventHandler.
					if (hasSignalName) {
						ElnotecEventHandler.reportExitEvent(context, signal.getId(), signal.getName(), eventInfo.getEventLocation(), toMonitoredType(signal.getType()));
					} else {
						AdSdkLogger.logDebug("ElnotecHandler - event not reported, signal name is empty!");
					}
				}
			} catch (Exception e) {
				Logger.logError("Elnotec Receiver: " + e.getMessage());
			}
		}
	}
}
