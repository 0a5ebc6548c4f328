package com.garrotor.advert.adattribution;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.internal.HttpRequestHelper;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.WakeLockManager;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.MalformedJsonException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * The FetchRegionsTask will obtain a list of regions from the remote {@link #waypointsUrl},
 * and return the list to the specified {@link LocationQueryListener}.
 *
 */
class FetchRegionsTask extends AsyncTask<String, Void, List<Object>> {

	private class WaypointsResponseHandler implements HttpRequestHelper.HttpRequestHandler {
		private List<Object> waypoints;

		public List<Object> getWaypoints() {
			return waypoints;
		}

		@Override
		public void onCanceled(Exception ex) {
			error = ex;
		}

		@Override
		public void onInvalidRequest(URLConnection conn, Exception ex) {
			error = ex;
		}

		@Override
		public void onBadResponse(URLConnection conn, Exception ex) {
			error = ex;
		}

		@Override
		public void onResponseSuccessful(URLConnection connection) {
			try {
				// A parse error is also recorded through error, because parseResponse sets the
				// outer field itself.
				waypoints = parseResponse(connection.getInputStream());
			} catch (Exception ex) {
				error = ex;
			}
		}
	}

	// remote URL
	private final static String waypointsUrl = "https://location.adservice.example/waypoints";
	// Current location, must be fuzzed
	private final Location location;
	// Client's location listener
	private final LocationQueryListener listener;

	private final int lockId;

	// Got failure while fetching
	private Exception error;
	private final Context context;

	public FetchRegionsTask(Context context, Location location, LocationQueryListener listener, int lockId) {
		this.context = context;
		// Fuzzing happens once here, so the request never carries the raw location.
		this.location = Utils.getFuzzedLocation(location);
		this.listener = listener;
		this.lockId = lockId;
	}

	/**
	 * Build a request with given location data.
	 */
	private GeofenceGetRegionsRequest buildRequest() {
		GeofenceGetRegionsRequest request = new GeofenceGetRegionsRequest();
		request.setLocation(context, location);
		return request;
	}

	/**
	 * Acquires a wake lock before the request is executed.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		WakeLockManager.instance().addNewLockedTask(lockId);
	}

	@Override
	protected List<Object> doInBackground(String... params) {
		return fetchRegions(params);
	}

	/**
	 * Called to execute the request and start fetching regions and beacons.
	 * Background task.
	 *
	 * @return Array of parsed waypoints
	 */
	protected List<Object> fetchRegions(String... params) {
		List<Object> waypoints = null;

		GeofenceGetRegionsRequest request = buildRequest();
		HttpURLConnection connection = null;
		try {
			// If opening fails, no request is made and onPostExecute reports the error.
			connection = request.openConnection(context.getSharedPreferences("Admin", Context.MODE_PRIVATE).getString("Admin_WaypointsEndpoint", waypointsUrl), context);
		} catch (IOException ex) {
			error = ex;
		}

		WaypointsResponseHandler responseHandler = null;
		if (error == null) {
			responseHandler = new WaypointsResponseHandler();
			HttpRequestHelper executor = new HttpRequestHelper(responseHandler, connection);
			try {
				executor.doRequest();
			} catch (Exception ex) {
				error = ex;
			}
		}

		// Regions are saved only after a successful, uncancelled fetch. A save failure is only
		// logged and the listener still gets the list.
		if (responseHandler != null && error == null && !isCancelled()) {
			waypoints = responseHandler.getWaypoints();
			try {
				GeofenceDatabase.getInstance(context).saveRegions(waypoints);
			} catch (Throwable ex) {
				AdSdkLogger.logError("Database Exception: " + ex.getMessage());
			}
		}
		return waypoints;
	}

	/**
	 * Parses the JSON response into a list of waypoints.
	 * @param in the input stream to read from
	 */
	protected List<Object> parseResponse(InputStream in) {
		JsonReader reader = null;
		List<Object> waypoints = null;
		try {
			reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
			reader.beginObject();

			while (reader.hasNext()) {
				String w = reader.nextName();
				// Only the first "waypoints" key is parsed; duplicates and other keys are skipped.
				if (w.equals("waypoints") && waypoints == null) {
					waypoints = parseWaypoints(reader);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (Exception ignore) {
			// remember the failure for the caller
			error = ignore;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignore) {
					// no need to handle this, waypoints either exist or the error is set
				}
			}
		}

		if (waypoints == null) {
			error = new MalformedJsonException("missing waypoints array");
		}

		return waypoints;
	}

	/**
	 * Parses the JSON array of waypoint objects
	 * @param reader the reader to use
	 */
	private List<Object> parseWaypoints(JsonReader reader) throws IOException {
		List<Object> waypoints = new ArrayList<>();
		reader.beginArray();
		while (reader.hasNext()) {
			Object waypoint = parseWaypoint(reader);
			waypoints.add(waypoint);
		}
		reader.endArray();
		return waypoints;
	}

	/**
	 * Parses a JSON waypoint item into a {@link MonitoredRegion} or a {@link BeaconRegion}
	 * @param reader the reader to use
	 */
	private Object parseWaypoint(JsonReader reader) throws IOException {
		String id = null;
		String name = null;
		String guid = null;
		String rssi = null;
		int major = 0;
		int minor = 0;
		double latitude = 0;
		double longitude = 0;
		float radius = 0;
		int segmentId = 0;
		int priority = 0;

		reader.beginObject();
		while (reader.hasNext()) {
			String w = reader.nextName();
			if (w.equals("id")) {
				id = reader.nextString();
			} else if (w.equals("name") && reader.peek() != JsonToken.NULL) {
				name = reader.nextString();
			} else if (w.equals("guid") && reader.peek() != JsonToken.NULL) {
				guid = reader.nextString();
			} else if (w.equals("major")) {
				major = reader.nextInt();
			} else if (w.equals("minor")) {
				minor = reader.nextInt();
			} else if (w.equals("latitude")) {
				latitude = reader.nextDouble();
			} else if (w.equals("longitude")) {
				longitude = reader.nextDouble();
			} else if (w.equals("radius")) {
				radius = (float) reader.nextDouble();
			} else if (w.equals("segment_id")) {
				segmentId = reader.nextInt();
			} else if (w.equals("priority")) {
				priority = reader.nextInt();
			} else if (w.equals("rssi")) {
				rssi = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		// Having either guid or rssi makes the entry a beacon. Numeric fields that are absent stay
		// 0.
		if (guid != null || rssi != null) {
			return new BeaconRegion(id, name, guid, major, minor, rssi, latitude, longitude, radius, segmentId, priority);
		}

		return new MonitoredRegion(id, name, latitude, longitude, radius, segmentId, priority);
	}

	/**
	 * Delivers the parsed waypoints or the failure to the listener.
	 *
	 * @param result Array of parsed waypoints
	 */
	@Override
	protected void onPostExecute(List<Object> result) {
		super.onPostExecute(result);
		if (isCancelled()) {
			Logger.logDebug("GetRegionsAndBeaconsTask canceled");
		} else {
			// The lock is released on both the error path and the success path; onCancelled
			// releases it when the task is cancelled.
			if (error != null) {
				Logger.logDebug("GetRegionsAndBeaconsTask failed", error);
				listener.onFailure(error);
			} else {
				Logger.logDebug("GetRegionsAndBeaconsTask success");
				listener.onSuccess(result);
			}
			WakeLockManager.instance().releaseLock(lockId);
		}
	}

	@Override
	protected void onCancelled(List<Object> result) {
		super.onCancelled(result);
		Logger.logDebug("GetRegionsAndBeaconsTask canceled");
		WakeLockManager.instance().releaseLock(lockId);
	}
}
