package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.WakeLockManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for fetching all regions from a local database.
 */
class LoadRegionsTask extends AsyncTask<String, Void, List<MonitoredRegion>> {
	private final Context context;
	private final GeofenceQueryCallback callback;
	private final int lockId;

	public LoadRegionsTask(Context context, GeofenceQueryCallback callback, int lockId) {
		this.context = context;
		this.callback = callback;
		this.lockId = lockId;
	}

	void deliverRegions(List<MonitoredRegion> regions) {
		callback.deliverRegions(regions);
	}

	@Override
	protected List<MonitoredRegion> doInBackground(String... params) {
		List<MonitoredRegion> regions;

		try {
			// A database error gives an empty list, so the callback still runs and the lock is
			// still released.
			regions = GeofenceDatabase.getInstance(context).getRegions();
		} catch (Throwable ex) {
			AdSdkLogger.logError("Database Exception: " + ex.getMessage());
			regions = new ArrayList<>();
		}

		return regions;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The lock is taken on the UI thread before the background work starts. onPostExecute must
		// release the same lockId.
		WakeLockManager.instance().addNewLockedTask(lockId);
	}


	@Override
	protected void onPostExecute(List<MonitoredRegion> monitoredRegions) {
		super.onPostExecute(monitoredRegions);
		if (isCancelled()) {
			Logger.logDebug("LoadRegionsFromDbTask canceled");
		} else {
			// The lock is released here when not cancelled. A cancelled task releases its lockId
			// in onCancelled.
			callback.deliverRegions(monitoredRegions);
			WakeLockManager.instance().releaseLock(lockId);
		}
	}

	@Override
	protected void onCancelled(List<MonitoredRegion> monitoredRegions) {
		super.onCancelled(monitoredRegions);
		Logger.logDebug("LoadRegionsFromDbTask canceled");
		WakeLockManager.instance().releaseLock(lockId);
	}
}
