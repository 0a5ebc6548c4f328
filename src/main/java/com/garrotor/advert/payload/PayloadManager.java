package com.garrotor.advert.payload;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.adattribution.ScheduleHelper;
import com.garrotor.advert.configuration.CollectSettingsConfig;
import com.garrotor.advert.configuration.Configuration;
import com.garrotor.advert.configuration.SupplementalDataConfig;
import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.WakeLockManager;
import com.garrotor.advert.location.LocationListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Drives the payload collection: the settings payload handler collects on its schedule (as the
 * supplemental data config's include/exclude lists allow), and the collected data is delivered to
 * the supplemental data endpoint on the "start_deliver" schedule.
 */
public class PayloadManager implements LocationListener {
	private static final int DELIVER_REQUEST_CODE = 20000;

	private final Context context;
	private LatInfo latInfo;
	private String sessionId = "0";
	private Configuration configuration;
	private SettingsPayloadHandler settingsHandler;
	private android.app.PendingIntent deliverIntent;

	public PayloadManager(Context context, LatInfo latInfo, Configuration configuration, boolean background) {
		this.context = context;
		this.latInfo = latInfo;
		reInit(configuration);
	}

	public void reInit(Configuration configuration) {
		this.configuration = configuration;
		if (settingsHandler != null) {
			settingsHandler.clean();
		}
		SupplementalDataConfig supp = configuration.getSupplementalDataConfig();
		CollectSettingsConfig settingsConfig = new CollectSettingsConfig(supp.getIncludes(), supp.getExcludes());
		settingsHandler = new SettingsPayloadHandler(context, configuration.getSettingsConfig().getIntervalMs(), settingsConfig);
		settingsHandler.setSessionIdAndLatInfo(sessionId, latInfo != null && latInfo.latEnabled);
		if (settingsConfig.isCollect()) {
			settingsHandler.initSchedule(0);
		}
		scheduleDeliver();
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
		settingsHandler.setSessionIdAndLatInfo(sessionId, latInfo != null && latInfo.latEnabled);
	}

	public void setLatInfo(LatInfo latInfo) {
		this.latInfo = latInfo;
		settingsHandler.setSessionIdAndLatInfo(sessionId, latInfo != null && latInfo.latEnabled);
	}

	public void startCollect(String collectName, int lockId) {
		if ("settings".equals(collectName) && settingsHandler.config.isCollect()) {
			settingsHandler.onCollectCommand(lockId);
		}
	}

	/**
	 * Posts the collected payloads to the endpoint and deletes them once the server took them.
	 */
	public void onDeliverCommand(final int lockId) {
		WakeLockManager.instance().addNewLockedTask(lockId);
		final PayloadHandler<?> handler = settingsHandler;
		final String endpoint = configuration.getSupplementalDataConfig().getEndpoint();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (handler.hasDataFile() && !TextUtils.isEmpty(endpoint)) {
						handler.setDeliverInProgress(true);
						if (deliver(handler, endpoint)) {
							handler.deleteDataFile();
						}
					}
				} catch (Exception e) {
					Logger.logError("PayloadManager - deliver failed: " + e.getMessage());
				} finally {
					handler.setDeliverInProgress(false);
					WakeLockManager.instance().releaseLock(lockId);
				}
			}
		}).start();
		scheduleDeliver();
	}

	private boolean deliver(PayloadHandler<?> handler, String endpoint) throws Exception {
		FileInputStream in = new FileInputStream(handler.getDataFile());
		String items;
		try {
			items = Utils.convertStreamToString(in);
		} finally {
			in.close();
		}
		JSONObject body = new JSONObject();
		body.put("deviceId", latInfo != null ? latInfo.deviceId : null);
		body.put("source", latInfo != null ? latInfo.source : null);
		body.put("lat", !handler.readLatEnabled() ? 0 : 1);
		body.put(handler.getJsonObjectName(), new JSONArray("[" + items + "]"));

		HttpURLConnection connection = ConnectionHelper.createPostConnection(endpoint, new ConnectionHelper.ConnectionParams());
		connection.addRequestProperty("Content-Type", "application/json;charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		int code = connection.getResponseCode();
		connection.disconnect();
		AdSdkLogger.logDebug("PayloadManager - delivered " + handler.getJsonObjectName() + ": " + code);
		return code >= 200 && code < 300;
	}

	private void scheduleDeliver() {
		deliverIntent = ScheduleHelper.scheduleEvent(context, deliverIntent,
				configuration.getSupplementalDataConfig().getIntervalMs(), "start_deliver", DELIVER_REQUEST_CODE);
	}

	/**
	 * Collection and delivery run the same in the foreground and the background; the service
	 * holds deliveries back while the app is in the foreground.
	 */
	public void setBackgroundMode(boolean background) {
	}

	/**
	 * No location payload is collected here, so locations are not kept.
	 */
	@Override
	public void onLocationUpdated(Location location) {
	}

	public void clear() {
		settingsHandler.clean();
		ScheduleHelper.cancelEvent(context, deliverIntent);
		deliverIntent = null;
	}
}
