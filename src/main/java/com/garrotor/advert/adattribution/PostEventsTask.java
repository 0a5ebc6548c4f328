package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.HttpRequestHelper;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.WakeLockManager;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for POST'ing stored geofence events to a remote
 * server using RequestExecutor instances.
 */
class PostEventsTask extends AsyncTask<Void, Void, Void> {

	// URL to post events to
	private final static String eventsUrl = "https://location.adservice.example/events";

	private final int lockId;

	// Task execution failure
	private Throwable error;
    private final Context context;

	public PostEventsTask(Context context, int lockId) {
        this.context = context;
		this.lockId = lockId;
	}

	/**
	 * Build a request with given entity.
	 * @param jsonData The JSON body the request should contain
	 */
	private GeofencePostEventsRequest buildRequest(String jsonData) {
		GeofencePostEventsRequest request = new GeofencePostEventsRequest();
		request.setPayload(context, jsonData);
		return request;
	}

	/**
	 * Gets stored geofence events from the database. The data is then posted
	 * to a predefined url where it gets processed by the server.
	 * @param params nothing
	 * @return nothing
	 */
	protected Void postEvents(Void... params) {
		
		// get all stored events from the db
        LinkedHashMap<Integer, JSONObject> events = GeofenceDatabase.getInstance(context).getPendingEvents();

        // With no pending events nothing is sent and no connection is opened.
        if (events.size() == 0) {
			Logger.logDebug("PostEventsTask - nothing to report");
        } else {
			JSONObject object = new JSONObject();
			JSONArray array = new JSONArray();
			// The map keeps database insertion order, so array order matches storage order. The
			// map keys are kept for the later delete.
			for (Map.Entry<Integer, JSONObject> entry : events.entrySet()) {
				array.put(entry.getValue());
			}
			try {
				object.put("monitorevents", array);
			} catch (JSONException ignored) {

			}
			GeofencePostEventsRequest request = buildRequest(object.toString());

			HttpURLConnection connection = null;
			try {
				// If opening fails, connection stays null and is still handed to RequestExecutor.
				// Its exception or handler callback then sets error, which protects the stored
				// events.
				connection = request.openPostConnection(context.getSharedPreferences("Admin", Context.MODE_PRIVATE).getString("Admin_EventsEndpoint", eventsUrl), new ConnectionHelper.ConnectionParams(), context);
			} catch (Throwable t) {
				Logger.logDebug("PostEventsTask error: " + t.getMessage());
			}

			// Request executor will traverse the request and execute it.
			HttpRequestHelper requestExecutor = new HttpRequestHelper(new ResponseHandler(), connection);

			// exceptions can be thrown by RequestExecutor.doRequest, set the
			// exception if there is one
			try {
				requestExecutor.doRequest();
			} catch (Exception ex) {
				error = ex;
			}

			// if there was a failure or the task was canceled, do NOT wipe out
			// the database, regardless of the overall result
			if (error == null && !isCancelled()) {
				// Cleans up the successfully uploaded events from the database
				Set<Integer> keys = events.keySet();
				// Only the ids read at the start are deleted, so events stored during the upload
				// are kept.
				Integer[] ids = keys.toArray(new Integer[keys.size()]);
				try {
					GeofenceDatabase.getInstance(context).deleteEvents(ids);
				} catch (Throwable ex) {
					AdSdkLogger.logError("Database Exception: " + ex.getMessage());
				}
			} else {
				// reporting events to server failed
				Logger.logDebug("PostEventsTask error, reporting events to server failed (" + (error != null ? error.toString() : null) + ")");
			}
		}

		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		WakeLockManager.instance().addNewLockedTask(lockId);
	}

	/**
	 * Captures if the app successfully posted data to a remote server.
	 */
	private class ResponseHandler implements HttpRequestHelper.HttpRequestHandler {


		// Got failure
		@Override
		public void onCanceled(Exception ex) {
			// All failure callbacks write the shared error field that postEvents checks after
			// doRequest.
			error = ex;
		}

		@Override
		public void onResponseSuccessful(URLConnection conn) {
			// Success handled in the task run method
		}

		// Got invalid request failure
		@Override
		public void onInvalidRequest(URLConnection conn, Exception ex) {
			error = ex;
		}

		// Got bad response failure
		@Override
		public void onBadResponse(URLConnection conn, Exception ex) {
			error = ex;
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		return postEvents(params);
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		// The lock is always released here, but onPostExecute does not run if the task is
		// cancelled.
		WakeLockManager.instance().releaseLock(lockId);
	}
}
