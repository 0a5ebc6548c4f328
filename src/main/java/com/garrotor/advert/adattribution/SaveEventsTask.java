package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.AdSdkLogger;

import java.util.List;

/**
 * This class is responsible for saving captured events to a local database.
 */
class SaveEventsTask extends AsyncTask<String, Void, Void> {
	private final List<GeofenceEvent> events;

	private final Context context;

	public SaveEventsTask(Context context, List<GeofenceEvent> events) {
		this.context = context;
		this.events = events;
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			// Failures are only logged, so events that fail to save are dropped.
			GeofenceDatabase.getInstance(context).saveEvents(events);
		} catch (Throwable ex) {
			AdSdkLogger.logError("Database Exception: " + ex.getMessage());
		}
		return null;
	}
}
