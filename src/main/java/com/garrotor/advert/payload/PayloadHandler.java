/*
 * Collects data items on a repeating schedule and appends them as JSON to a private file, one file
 * per subclass. initSchedule works out the first delay from the stored last-collect time and calls
 * scheduleCollect. When the scheduled event arrives, onCollectCommand waits for LatChecker and
 * then runs CollectTask in the background. CollectTask builds an item through the subclass and
 * adds it to the shared dataItems buffer. It appends the buffer to the file unless a delivery is
 * in progress, then reschedules and releases its wake lock. Subclasses supply the request code,
 * the JSON object name that keys files and preferences, and item creation.
 */
package com.garrotor.advert.payload;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.adattribution.LatChecker;
import com.garrotor.advert.adattribution.ScheduleHelper;
import com.garrotor.advert.configuration.CollectConfig;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.WakeLockManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

public abstract class PayloadHandler<T extends CollectConfig> {

	public static final String PAYLOAD_COLLECT = "PayloadCollect";
	public static final String SETTINGS_PAYLOAD_COLLECT = "SettingsPayloadCollect";

	/**
	 * Stored in the per-handler settings file. It reads as true when absent, is set false after a
	 * successful append while latEnabled is false, and is removed together with the data file.
	 */
	private static final String LAT_KEY = "PayloadHandler.LAT";
	private PendingIntent pendingIntent;
	private int wakeLockId;
	/**
	 * Items not yet written to the file. When an append is skipped or fails they stay here and are
	 * written along with the next collected item.
	 */
	protected final ArrayList<DataItem> dataItems = new ArrayList<>();
    protected final Context context;
	protected T config;
	protected final long collectionIntervalMs;
	/**
	 * Set by another component while a delivery runs and read on the background collect thread,
	 * hence volatile.
	 */
	private volatile boolean deliverInProgress;
	protected String sessionId;
	protected boolean latEnabled;

	public PayloadHandler(Context context, long collectionIntervalMs, T config) {
		this.context = context;
		this.config = config;
		this.collectionIntervalMs = collectionIntervalMs;
	}

	public void setSessionIdAndLatInfo(@NonNull String sessionId, boolean enable) {
		this.sessionId = sessionId;
		this.latEnabled = enable;
	}

	protected abstract int getRequestCode();
	protected abstract String getJsonObjectName();
	protected abstract DataItem createDataItem();

	String getDataFileName() {
		// For example, a JSON object name of "x" gives "payload_x_data".
		return String.format("payload_%s_data", getJsonObjectName());
	}

	File getDataFile() {
		return new File(Utils.getFilesDir(context), getDataFileName());
	}

	boolean hasDataFile() {
		return getDataFile().exists();
	}
	
	long getDataFileSize(){
		final File dataFile = getDataFile();
		// A missing file reports size 0 rather than failing.
		return !dataFile.exists() ? 0 : dataFile.length();
	}

	private String getSettingsFileName() {
		return String.format("payload_%s_settings", getJsonObjectName());
	}

	private void disableLat() {
		context.getSharedPreferences(getSettingsFileName(), Context.MODE_PRIVATE)
				.edit().putBoolean(LAT_KEY, false).apply();
	}

	private void clearLatSetting() {
		context.getSharedPreferences(getSettingsFileName(), Context.MODE_PRIVATE)
				.edit().remove(LAT_KEY).apply();
	}

	boolean readLatEnabled() {
		return context.getSharedPreferences(getSettingsFileName(), Context.MODE_PRIVATE)
				.getBoolean(LAT_KEY, true);
	}

	
	/**
	 * Deleting the data file also clears the stored LAT flag, so the next stored data starts with
	 * the default of true.
	 */
	void deleteDataFile() {
		final File dataFile = getDataFile();
		if (dataFile.exists()) {
			if (!dataFile.delete()) {
				Logger.logError("PayloadHandler - "
								+ "Cannot delete file"
								+ (AdSdkLogger.isDebugMode() ? ": " + getDataFileName()
										: ""));
			}
		}
		clearLatSetting();
	}

	public void setDeliverInProgress(boolean deliverInProgress) {
		this.deliverInProgress = deliverInProgress;
	}

	/**
	 * The file holds comma-separated JSON objects with no enclosing brackets. The first write
	 * creates the file with no separator, and each later write is prefixed with ",\n". Empty input
	 * returns early so that no dangling separator is written.
	 */
	private synchronized void appendToFile(String json) throws Exception {
		if (TextUtils.isEmpty(json)) {
			return;
		}
		final File dataFile = getDataFile();
		if (!dataFile.exists()) {
			if (!dataFile.createNewFile()) {
				Logger.logError("Cannot create file" + (AdSdkLogger.isDebugMode() ? ": " + getDataFileName() : ""));
			}
		} else {
			json = ",\n" + json;
		}

		FileOutputStream fos = context.openFileOutput(getDataFileName(), Context.MODE_PRIVATE | Context.MODE_APPEND);

		OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
		osw.write(json);
		osw.close();
		fos.close();
	}

	/**
	 * Items that fail to serialize or give empty JSON are skipped without adding a separator. For
	 * items A, B and C where B fails, the result is "A,\nC".
	 */
	synchronized String toJsonString(final List<DataItem> items) {
		final StringBuilder json = new StringBuilder();
		final Gson gson = new Gson();
		for (DataItem item : items) {
			String jsonItem = null;
			try {
				jsonItem = gson.toJson(item);
			} catch (Throwable e) {
				Logger.logError("PayloadHandler - Cannot convert to Json!");
			}
			if (!TextUtils.isEmpty(jsonItem)) {
				if (json.length() > 0) {
					json.append(",\n");
				}
				json.append(jsonItem);
			}
		}
		return json.toString();
	}

	/**
	 * Any serialization or I/O exception becomes a false result, which makes CollectTask keep the
	 * buffer.
	 */
	private synchronized boolean appendItems(List<DataItem> items) {
		boolean appended = true;
		try {
			final String json = toJsonString(items);
			appendToFile(json);

		} catch (Exception ex) {
			appended = false;
			Logger.logError("PayloadHandler -  manager - append, failed: " + ex.getMessage());
		}
		return appended;
	}

	private class CollectTask extends AsyncTask<Void, Void, Boolean> {

		protected Boolean doInBackground(Void... params) {

			final DataItem dataItem = createDataItem();
			// The time is saved before the item is checked, so a null item still counts as a
			// collection for later scheduling.
			saveLastCollectTime(System.currentTimeMillis());
			Boolean result;
			if (dataItem == null) {
				result = false;
			} else {
				dataItems.add(dataItem);
				// During a delivery the file is left untouched and the item stays buffered.
				// Returning false keeps the buffer from being cleared.
				if (deliverInProgress) {
					result = false;
				} else {
					result = appendItems(dataItems);
				}
			}
			
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			WakeLockManager.instance().addNewLockedTask(wakeLockId);
		}

		@Override
		protected void onPostExecute(Boolean collectSucceeded) {

			// Runs on the main thread. The buffer is cleared only after a successful append.
			if (collectSucceeded) {
				dataItems.clear();
				if (!latEnabled) {
					// Remember that LAT was disabled for the stored data
					disableLat();
				}
			}
			// The next collection is scheduled whatever the result.
			scheduleCollect(collectionIntervalMs);
			WakeLockManager.instance().releaseLock(wakeLockId);
		}
	}

	private void runCollectTask() {
		AdSdkLogger.logDebug("PayloadHandler - collect now: " + getJsonObjectName());
		try {
			new CollectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (RejectedExecutionException e) {
			Logger.logError("Cannot Execute task: " + e.getMessage());
			scheduleCollect(collectionIntervalMs);
			WakeLockManager.instance().releaseLock(wakeLockId);
		}
	}
	

	public void clean() {
		cancelSchedule();
	}

	/**
	 * The stored value is the time of the last collection. For example, with a 60000 ms interval
	 * and a last collection 20000 ms ago, the next collection is scheduled in 40000 ms. If the
	 * last collection was 90000 ms ago, firstCollectMs is used instead.
	 */
	public void initSchedule(long firstCollectMs) {
		long nextCollectTime = getLastCollectTime();
		if (nextCollectTime == 0) {
			AdSdkLogger.logDebug(String.format(Locale.US, "PayloadHandler: " +
							"first time collect for %s, in %d",
					getJsonObjectName(), firstCollectMs));
			// scheduling with given interval
			scheduleCollect(firstCollectMs);
		} else {
			AdSdkLogger.logDebug(String.format(Locale.US, "PayloadHandler: collect for %s, in %d",
					getJsonObjectName(), firstCollectMs));
			long delay = System.currentTimeMillis() - nextCollectTime;
			if (delay > collectionIntervalMs) {
				scheduleCollect(firstCollectMs);
			} else {
				scheduleCollect(collectionIntervalMs - delay);
			}
		}
	}

	public void reInit() {
		initSchedule(collectionIntervalMs);
	}
	
	/**
	 * The id is kept in a field that CollectTask and runCollectTask read, so a later command
	 * replaces it.
	 */
	public void onCollectCommand(final int wakeLockId) {
		this.wakeLockId = wakeLockId;
		WakeLockManager.instance().addNewLockedTask(wakeLockId);
		
		// Collect once the LAT info has been received
		new LatChecker().check(context,new LatChecker.LatCheckerListener() {
			@Override
			public void onLatInfoReceived(LatInfo latInfo) {
				runCollectTask();
				WakeLockManager.instance().releaseLock(wakeLockId);
			}
		});
		WakeLockManager.instance().releaseLock(wakeLockId);
	}
	
	/**
	 * The previous intent is passed in, and the returned one is kept so that cancelSchedule can
	 * cancel it.
	 */
	void scheduleCollect(long delay) {
		this.pendingIntent = ScheduleHelper.scheduleEvent(context, pendingIntent, delay,
				"start_collect", getRequestCode(),
				PAYLOAD_COLLECT, getJsonObjectName());
	}

	private void cancelSchedule() {
		ScheduleHelper.cancelEvent(context, pendingIntent);
		pendingIntent = null;
	}

	/**
	 * The last-collect times of all handlers share one preferences file, each keyed by its JSON
	 * object name.
	 */
	private void saveLastCollectTime(long time) {
		SharedPreferences preferences = context.getSharedPreferences(SETTINGS_PAYLOAD_COLLECT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(getJsonObjectName(), time);
		editor.apply();
	}

	private long getLastCollectTime() {
		// A default of 0 means no collection has been recorded, which initSchedule treats as the
		// first run.
		long time = 0;
		SharedPreferences preferences = context.getSharedPreferences(SETTINGS_PAYLOAD_COLLECT, Context.MODE_PRIVATE);
		return preferences.getLong(getJsonObjectName(), time);
	}
}
