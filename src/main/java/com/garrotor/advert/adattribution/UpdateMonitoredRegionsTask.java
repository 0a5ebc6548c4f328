package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.WakeLockManager;

/**
 * This class is responsible for updating monitored regions in the local database.
 */
class UpdateMonitoredRegionsTask extends AsyncTask<String, Void, Void> {
	private final String[] regionIds;
	private final int lockId;
	private final Context context;

	public UpdateMonitoredRegionsTask(Context context, String[] regionIds, int lockId) {
		this.lockId = lockId;
		this.context = context;
		this.regionIds = regionIds;
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			// Failures are only logged, and the broadcast is still sent afterwards.
			GeofenceDatabase.getInstance(context).updateMonitoredRegions(regionIds);
		} catch (Throwable ex) {
			AdSdkLogger.logError("Database Exception: " + ex.getMessage());
		}

		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		WakeLockManager.instance().addNewLockedTask(lockId);
	}


	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (isCancelled()) {
			Logger.logDebug("UpdateMonitoredRegionsInDbTask canceled");
		} else {
			// The broadcast and the lock release happen only when the task was not cancelled.
			SupportServiceUtils.sendDiagnosticBroadcast(context, "GEOFENCE_DB_UPDATED");

			WakeLockManager.instance().releaseLock(lockId);
		}
	}
}
