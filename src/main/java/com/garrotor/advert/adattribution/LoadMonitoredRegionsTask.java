package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for fetching all monitored regions from a local database.
 */
class LoadMonitoredRegionsTask extends AsyncTask<String, Void, List<MonitoredRegion>> {
	private final Context context;
	private final GeofenceQueryCallback callback;

	public LoadMonitoredRegionsTask(Context context, GeofenceQueryCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected List<MonitoredRegion> doInBackground(String... params) {
		List<MonitoredRegion> regions;

		try {
			// On a database error the callback gets an empty list rather than null, so it never
			// has to check for null.
			regions = GeofenceDatabase.getInstance(context).getMonitoredRegions();
		} catch (Throwable ex) {
			AdSdkLogger.logError("Database Exception: " + ex.getMessage());
			regions = new ArrayList<>();
		}

		return regions;
	}

	@Override
	protected void onPostExecute(List<MonitoredRegion> monitoredRegions) {
		super.onPostExecute(monitoredRegions);
		if (isCancelled()) {
			Logger.logDebug("LoadMonitoredRegionsFromDbTask canceled");
		} else {
			// The callback runs on the UI thread and only when the task was not cancelled.
			callback.deliverRegions(monitoredRegions);
		}
	}
}
