/*
 * Polls a status server for radar GeoJSON every five minutes on one scheduler thread, keeps only
 * radars registered through addRadarAttributes, and reports through a local broadcast whose extra
 * is RADAR_STATUS_READY or RADAR_STATUS_CHANGED. start first restores statuses saved in shared
 * preferences on a separate thread, then schedules RadarStatusReceiver, which retries a failed
 * fetch once. A changed status map replaces mRadarStatusSet and is saved; stop cancels the
 * schedule.
 */
package com.belronor.android.framework.radar;

import static com.belronor.android.framework.map.settings.MapConfigInfo.DEBUG;
import static com.belronor.android.framework.map.settings.MapConfigInfo.d;
import static com.belronor.android.framework.map.settings.MapConfigInfo.e;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.exception.ConnectionException;
import com.belronor.android.framework.map.settings.rasterlayer.SweepArmSpeed;
import com.belronor.android.framework.utils.ObjUtils;
import com.belronor.android.framework.utils.ServiceUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadarStatusManager {
	private static final String PREF_KEY_STATUS_SET = "radarStatusSet";
	/** A setting (in the "radarStatus" preferences) that replaces the status server's URL format. */
	public static final String PREF_KEY_STATUS_URL = "radarStatusUrl";

	private static String TAG = RadarStatusManager.class.getSimpleName();

	/**
	 * Broadcast, when radar status is periodically requested from DVM server
	 */
	public static final String INTENT_RADAR_STATUS = "radarStatus";
	public static final String INTENT_RADAR_STATUS_EXTRA = "radarStatus";

	/**
	 * Status of RadarInfo was read from DVM server.
	 */
	public static final String RADAR_STATUS_READY = "radarStatusReady";

	/**
	 * Status of Radar server has been changed.
	 */
	public static final String RADAR_STATUS_CHANGED = "radarStatusChanged";

	/**
	 * 300000 ms; with scheduleWithFixedDelay the gap counts from the end of a run, so a failed
	 * fetch plus its one-second retry pushes the next run back.
	 */
	private static final long RADAR_STATUS_INTERVAL_MILLI = 1000 * 60 * 5; // 5 min
	/**
	 * Formatted with member id then map id; a URL stored under PREF_KEY_STATUS_URL takes its place
	 * and gets the same two arguments in that order.
	 */
	private static final String RADAR_STATUS_URL = "https://radar-data.example/201303/%s/%s/radarinfo/status";

	/**
	 * Static, so attributes registered before any manager exists are shared by every instance and
	 * decide which radars parseRadarStatusJson keeps.
	 */
	private static final Map<String, RadarAttributes> mRadarAttributes = new HashMap<String, RadarAttributes>();
	/**
	 * Replaced as a whole, by the restore thread and by the scheduler thread, rather than edited.
	 */
	private Map<String, RadarStatus> mRadarStatusSet = new HashMap<String, RadarStatus>();

	private RadarStatusReceiver mRadarStatusReceiver;
	private ScheduledFuture<?> mRadarStatusFuture;
	final private Context mContext;
	final private String mMapId;
	final private String mMemberId;
	final private ScheduledThreadPoolExecutor mScheduler;
	final private SharedPreferences mPref;

	public RadarStatusManager(Context activity, @NonNull String memberId, @NonNull String mapId) {
		mContext = activity;
		// One thread, so periodic fetches never overlap.
		mScheduler = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);

		mPref = mContext.getSharedPreferences(INTENT_RADAR_STATUS, Context.MODE_PRIVATE);
		mMemberId = memberId;
		mMapId = mapId;
	}

	/**
	 * A second call with the same tesseraId replaces the earlier entry.
	 */
	public static void addRadarAttributes(String tesseraId, String name, SweepArmSpeed speed, float transparency, int tint) {
		RadarAttributes a = new RadarAttributes(tesseraId, name, speed, transparency, tint);
		mRadarAttributes.put(tesseraId, a);
	}

	@WorkerThread
	private boolean getRadarServerStatus() {
		boolean result = true;

		try {
			String url = String.format(mPref.getString(PREF_KEY_STATUS_URL, RADAR_STATUS_URL), mMemberId, mMapId);
			String json = ServiceUtils.loadResourceAsString(url, "UTF-8");
			if (TextUtils.isEmpty(json)) {
				result = false;
				e(TAG, url + ", no radar status data");
			} else {
				d(TAG, "json length=" + json.length());

				try {
					JSONObject jsonObject = new JSONObject(json);
					// An object such as {} counts as no data rather than as a list of zero radars.
					if (jsonObject.length() != 0) {
						parseRadarStatusJson(jsonObject);
					} else {
						result = false;
						e(TAG, url + ", no radar status data");
					}
				} catch (JSONException e) {
					e(TAG, url, e);
					result = false;
				}
			}
		} catch (ConnectionException e) {
			e(TAG, RADAR_STATUS_URL, e);
			result = false;
		}
		return result;
	}

	/**
	 * Reads latest available values from shared preferences and notify RadarStatusReady, if there
	 * is the one saved.
	 */
	private void loadSavedRadarStatus() {
		// Preferences are read off the caller's thread, with no ordering against the first
		// scheduled fetch, which starts with zero delay.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Set<String> savedSet = mPref.getStringSet(PREF_KEY_STATUS_SET, null);

				// With nothing saved yet, no broadcast is sent and mRadarStatusSet stays as it
				// was.
				if (savedSet != null) {
					Map<String, RadarStatus> statuses = new HashMap<>();

					for (String s : savedSet) {
						RadarStatus rs = RadarStatus.createFrom(s);
						if (rs != null) {
							statuses.put(rs.tesseraId, rs);
						}
					}

					mRadarStatusSet = statuses;
					d(TAG, "Radar status restored length=" + mRadarStatusSet.size());
					notifyRadarStatusReady(RADAR_STATUS_READY);
				}
			}
		});
		thread.start();
	}

	/**
	 * Notifies listeners with an intent.
	 *
	 * @param radarStstus action put into the intent extra
	 */
	private void notifyRadarStatusReady(String radarStstus) {
		d(TAG, "Notify ready, radards=" + mRadarStatusSet.size());
		// Action and extra key share the string "radarStatus"; receivers tell READY from CHANGED
		// by the extra's value.
		Intent intent = new Intent(INTENT_RADAR_STATUS);
		intent.putExtra(INTENT_RADAR_STATUS_EXTRA, radarStstus);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	@WorkerThread
	private void parseRadarStatusJson(JSONObject jsonObj) throws JSONException {
		Map<String, RadarStatus> rRadarStatusSet = new HashMap<String, RadarStatus>();
		Set<String> keys = mRadarAttributes.keySet();

		JSONArray features = jsonObj.getJSONArray("features");
		// An empty features array skips comparison and saving and falls through to a READY
		// broadcast, keeping the previous statuses.
		if (features != null && features.length() > 0) {
			for (int i = 0; i != features.length(); i++) {
				JSONObject feature = features.getJSONObject(i);
				RadarStatus radarStatus = new RadarStatus();

				// Value unused, but a feature without a type throws JSONException and aborts the
				// whole parse.
				feature.getString("type");
				JSONObject geometry = feature.getJSONObject("geometry");
				if ("Point".equals(geometry.getString("type"))) {
					JSONArray coordinates = geometry.getJSONArray("coordinates");
					// GeoJSON puts longitude first, so [-97.5, 35.3] becomes LatLng(35.3, -97.5).
					double lng = coordinates.getDouble(0);
					double lat = coordinates.getDouble(1);
					radarStatus.center = new LatLng(lat, lng);
				}

				JSONObject properties = feature.getJSONObject("properties");
				radarStatus.site = properties.getString("site").trim();
				radarStatus.status = properties.getString("status").trim();
				radarStatus.lastUpdatedStr = properties.getString("lastUpdated");
				radarStatus.rangeKm = properties.getInt("range");
				radarStatus.tesseraId = properties.getString("layerId").trim();

				// add only what has been asked
				if (keys.contains(radarStatus.tesseraId)) {
					rRadarStatusSet.put(radarStatus.tesseraId, radarStatus);
				}
			}

			// notify receivers and save new values
			// if there is anything different from the previous
			if (!ObjUtils.equals(rRadarStatusSet, mRadarStatusSet)) {
				mRadarStatusSet = rRadarStatusSet;
				saveRadarStatus();
				notifyRadarStatusReady(RADAR_STATUS_CHANGED);
				return;
			}
		}

		notifyRadarStatusReady(RADAR_STATUS_READY);
	}

	/**
	 * Save Radar status into shared preferences.
	 */
	private void saveRadarStatus() {
		Set<String> savedSet = new HashSet<>();

		for (RadarStatus i : mRadarStatusSet.values()) {
			savedSet.add(i.saveToString());
		}

		// apply writes asynchronously, and the new string set replaces the saved one entirely.
		mPref.edit().putStringSet(PREF_KEY_STATUS_SET, savedSet).apply();
		d(TAG, "Radar status saved length=" + mRadarStatusSet.size());
	}

	/**
	 * Returns the shared static map itself, so changes by callers affect every manager's
	 * filtering.
	 */
	public Map<String, RadarAttributes> getRadarAttributes() {
		return mRadarAttributes;
	}

	public Set<String> getRadarIds() {
		return mRadarAttributes.keySet();
	}

	public Map<String, RadarStatus> getRadarStatusSet() {
		return mRadarStatusSet;
	}

	public void start() {
		// init from existing file first
		loadSavedRadarStatus();

		// and then start periodic status fetching
		d(TAG, " start " + mRadarStatusReceiver + " #Attributes=" + mRadarAttributes.size());
		// Guards against scheduling twice, yet saved statuses are restored, and broadcast if
		// present, on every call.
		if (mRadarStatusReceiver == null) {
			mRadarStatusReceiver = new RadarStatusReceiver(this);
			mRadarStatusFuture = mScheduler.scheduleWithFixedDelay(mRadarStatusReceiver, 0, RADAR_STATUS_INTERVAL_MILLI,
					TimeUnit.MILLISECONDS);
		}
	}

	public void stop() {
		d(TAG, " stop " + mRadarStatusReceiver);
		if (mRadarStatusReceiver != null) {
			// the scheduler wraps the runnable, so the periodic task is cancelled through its future
			if (mRadarStatusFuture != null) {
				// false lets a fetch already running finish, retry included, so its broadcast may
				// still arrive after stop.
				mRadarStatusFuture.cancel(false);
				mRadarStatusFuture = null;
			}
			mRadarStatusReceiver = null;
		}
	}

	static class RadarStatusReceiver implements Runnable {

		/**
		 * Static, so with several managers the debug interval mixes their runs; touched only when
		 * DEBUG is set.
		 */
		static long mPrevTimeMilli = 0;

		final RadarStatusManager mRadarStatusManager;

		RadarStatusReceiver(RadarStatusManager smartRadarManager) {
			mRadarStatusManager = smartRadarManager;
		}

		@Override
		public void run() {
			if (DEBUG) {
				if (mPrevTimeMilli == 0) {
					mPrevTimeMilli = System.currentTimeMillis();
				}
				long interval = System.currentTimeMillis() - mPrevTimeMilli;
				mPrevTimeMilli = System.currentTimeMillis();
				d(RadarStatusReceiver.class.getSimpleName(), String.format("Thread=%d, Interval=%d",
						Thread.currentThread().getId(), interval));
			}

			// One retry after one second; its result is not checked, so a second failure waits for
			// the next scheduled run.
			if (!mRadarStatusManager.getRadarServerStatus()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignore) {
					/* ignore */
				}
				// try again
				mRadarStatusManager.getRadarServerStatus();
			}
		}
	}
}
