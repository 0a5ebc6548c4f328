/*
 * Captures the current activity window as a bitmap on the UI thread, then in the background writes
 * it as a JPEG together with the feedback text into the app's private history folder, and finally
 * restores the UI and reports the outcome to a listener. AsyncTask drives the order: onPreExecute
 * notifies the listener, hides the feedback button and grabs the decor view's drawing cache;
 * doInBackground stamps captureDate and writes both files; onPostExecute releases the cache, shows
 * the button again and reports. The screenshot, decorView, captureDate and savedFilePath fields
 * carry state between these phases, and each ad size keeps its own img and txt subfolders trimmed
 * to the newest files.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.FullscreenAdSize;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogAdvertisementTask extends AsyncTask<Void, Void, String> {
	private final static String tag = LogAdvertisementTask.class.getSimpleName();
	private final static boolean debugMode = false;

	private final static String historyDirName = "history";
	private final static String dateFormatPattern = "yyyyMMdd_HHmmss";
	// maximum number of files kept in the history (change them to modify the log size)
	private final static byte maxFileCount = 10;
	// JPEG quality (change them to modify the log size)
	private final static byte jpegQuality = 80;

	private final AdSize adSize;
	private final FullscreenAdSize fullscreenAdSize;
	private final boolean fullScreen;
	private final Button feedbackButton;
	private final WeakReference<Activity> activityRef;
	private boolean buttonHidden = false;
	private final String feedbackText;
	/**
	 * Cleared after completion, so the listener is notified at most once.
	 */
	private WeakReference<OnScreenshotTaskListener> listenerRef;
	/**
	 * Set by captureScreen and needed later by finishCapture to release the drawing cache.
	 */
	private View decorView;
	private Bitmap screenshot;
	/**
	 * Shared by the image and text file names, so both files of one capture get the same
	 * timestamp.
	 */
	private Date captureDate;
	/**
	 * Last written path, only read for debug log messages.
	 */
	private String savedFilePath;

	/**
	 * Returns the same private history root that saveAdFiles writes into, so other code can find
	 * the saved reports.
	 */
	public static String getFilesDir(Context ctx) {
		return ctx.getDir(historyDirName, Context.MODE_PRIVATE).getAbsolutePath();
	}

	@Override
	protected String doInBackground(Void... params) {
		return saveReport(params);
	}

	@Override
	protected void onPostExecute(String result) {
		finishCapture(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try {
			// The listener is only weakly held and may already be gone, so it is re-checked before
			// use.
			if (listenerRef != null && listenerRef.get() != null) {
				listenerRef.get().onScreenshotStarted();
			}
			// Hidden only if currently visible, and buttonHidden records that, so finishCapture
			// shows the button again only when this task hid it.
			if (null != feedbackButton && feedbackButton.getVisibility() == View.VISIBLE) {
				feedbackButton.setVisibility(View.GONE);
				buttonHidden = true;
			}
			// Capture runs here on the UI thread, before doInBackground; without a live activity
			// screenshot stays null and no image is saved.
			if (activityRef != null && activityRef.get() != null)
				screenshot = captureScreen(activityRef.get());
		}
		catch (Exception e) {
			Logger.logError("Error: " + e.getMessage());
		}
	}

	/**
	 * Returns an empty string when both files were written and null otherwise, including when an
	 * exception is thrown; finishCapture turns null into false for the listener.
	 */
	protected String saveReport(Void... params) {
		String result = null;
		try {
			captureDate = new Date();
			// The only call passes false, so reports always go to the internal private history
			// folder.
			if (saveAdFiles(false)) {
				result = "";
			}
		}
		catch (Exception e) {
			Logger.logError("Error: " + e.getMessage());
		}
		return result;
	}

	protected void finishCapture(String result) {
		super.onPostExecute(result);

		try {
			// If no capture ran, decorView is null and the resulting exception is caught here, so
			// the finally block still notifies the listener.
			decorView.setDrawingCacheEnabled(false);
			decorView.destroyDrawingCache();
			if (null != feedbackButton && buttonHidden) {
				feedbackButton.setVisibility(View.VISIBLE);
			}
			if (screenshot != null) {
				screenshot.recycle();
			}
		}
		catch (Exception e) {
			Logger.logError("Error: " + e.getMessage());
		} finally {
			if (listenerRef != null && listenerRef.get() != null) {
				// Reported as success only when saveReport returned a non-null value.
				listenerRef.get().onScreenshotTaskComplete(result == null ? false : true);
				listenerRef = null;
			}

			System.gc();
			System.gc();
		}

		decorView = null;
	}

	/**
	 * Returns the decor view's cached bitmap, which stays tied to the view until finishCapture
	 * disables and destroys the cache.
	 */
	@SuppressLint("NewApi")
	private Bitmap captureScreen(Activity activity) {
		// capture the whole window through the drawing cache of its decor view
		decorView = activity.getWindow().getDecorView();
		decorView.setDrawingCacheEnabled(true);
		decorView.buildDrawingCache();
		return decorView.getDrawingCache();
	}

	/* Constructor */
	public LogAdvertisementTask(Activity act, OnScreenshotTaskListener callback, Button feedBackButton, String feedBackText, AdSize adSize, FullscreenAdSize fullscreenAdSize, boolean fullscreen) {
		activityRef = new WeakReference<Activity>(act);
		listenerRef = new WeakReference<>(callback);
		feedbackButton = feedBackButton;

		this.adSize = adSize;
		this.fullscreenAdSize = fullscreenAdSize;
		fullScreen = fullscreen;

		this.feedbackText = feedBackText;
	}

	public interface OnScreenshotTaskListener {
		void onScreenshotStarted();
		void onScreenshotTaskComplete(boolean success);
	}

	/**
	 * Maps the chosen ad size to its subfolder name; fullScreen decides which of the two enums is
	 * read, and a null enum there throws, which saveReport catches.
	 */
	private String getSizeName(AdSize adSize, FullscreenAdSize fullscreenAdSize, boolean fullScreen) {
		String result;
		if (fullScreen) {
			switch (fullscreenAdSize) {
				case PHONE:
					result = "fullscreen_phone";
					break;
				case TABLET:
					result = "fullscreen_tablet";
					break;
				default:
					result = "fullscreen_should_not_happen";
					break;
			}
		}
		else {
			switch (adSize) {
				case BANNER:
					result = "banner";
					break;
				case MEDIUM_RECTANGLE:
					result = "tablet_rect";
					break;
				case TABLET_BANNER:
					result = "tablet_banner";
					break;
				default:
					result = "should_not_happen";
					break;
			}
		}
		return result;
	}

	/**
	 * True when the folder already exists or was created along with any missing parents.
	 */
	private boolean ensureDirectory(File folder) {
		// ensure the folder exists
		return folder.exists() || folder.mkdirs();
	}

	/**
	 * Sorts oldest first by timestamp file name and deletes enough that, once one new file is
	 * added, the folder holds maxFileCount files. With maxFileCount 10 and 12 existing files, 12 +
	 * 1 - 10 = 3 are deleted, leaving 9; with 9 or fewer files nothing is deleted.
	 */
	private void pruneOldFiles(File dir) {
		// remove unnecessary files
		if (dir != null) {
			// get a list of files
			List<File> files = Arrays.asList(dir.listFiles());
			// sort them by name (the name pattern is time-based, so it's the same as sorting by date)
			Collections.sort(files, new Comparator<File>() {
				public int compare(File f1, File f2) {
					return f1.getName().compareToIgnoreCase(f2.getName());
				}
			});
			if (files.size() >= maxFileCount) {
				for (int i = 0; i < (files.size() + 1 - maxFileCount); i++) {
					// delete older files
					AdSdkLogger.logDebug("Deleting: " + files.get(i).getName());
					if (!files.get(i).delete()) {
						AdSdkLogger.logDebug("Cannot delete file!");
					}
				}
			}
		}
	}

	// write a byte stream to a file
	private boolean writeBytesToFile(byte[] data, String fileName) {
		boolean result = false;
		File f = new File(fileName);

		FileOutputStream out = null;
		try {
			// An existing file makes createNewFile return false; that is only logged, and the
			// stream below overwrites the file.
			if (!f.createNewFile()) {
				Logger.logError("Cannot create file: " + f.getAbsolutePath());
			}
			out = new FileOutputStream(f);
			out.write(data);
			savedFilePath = f.getAbsolutePath();
			result = true;
		}
		catch (Exception e) {
			Logger.logError("Failed creating file: " + f.getAbsolutePath());
		}
		finally {
			// Errors while flushing or closing are ignored and do not change the returned result.
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (Exception e) {
				}
			}
		}

		return result;
	}

	// save screenshot and ad info to a file
	private boolean saveAdFiles(boolean saveExternal) {
		boolean result = false;
		// size folder name
		String sizeFolderName = getSizeName(adSize, fullscreenAdSize, fullScreen);

		// history folder
		File historyFolder = saveExternal
			? new File(Environment.getExternalStorageDirectory() + File.separator + "Verve")
			: new File(activityRef.get().getDir(historyDirName, Context.MODE_PRIVATE).getAbsolutePath());
		// Files end up under history root, then the size name, then img or txt.
		File sizeFolder = new File(historyFolder.getAbsolutePath(), sizeFolderName);

		if (!ensureDirectory(sizeFolder)) {
			Logger.logError("Failed creating folder: " + sizeFolder.getAbsolutePath());
		} else {
			// Both saves run even if the first fails, and the result is true only when both
			// succeeded, so a missing screenshot or null feedback text makes the whole report
			// fail.
			boolean resultImage = saveScreenshot(sizeFolder);
			boolean resultAdInfo = saveAdInfo(sizeFolder);
			result = resultImage && resultAdInfo;
		}
		return result;
	}

	// save a screenshot for the given folder to JPEG files
	private boolean saveScreenshot(File baseFolder) {
		boolean result = false;
		// Without a screenshot nothing is written and false is returned.
		if (screenshot != null) {
			File targetFolder = new File(baseFolder.getAbsolutePath(), "img");
			if (!ensureDirectory(targetFolder)) {
				Logger.logError("Failed creating folder: " + targetFolder.getAbsolutePath());
			} else {
				// remove unnecessary files
				pruneOldFiles(targetFolder);

				// save a file
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern, Locale.US);
				// Names follow yyyyMMdd_HHmmss in a fixed US locale, which sorts in time order for
				// pruneOldFiles.
				String name = String.format("%s%s%s.jpg", targetFolder.getPath(), File.separator, sdf.format(captureDate));
				result = saveBitmapToFile(screenshot, name);
				if (result) {
					AdSdkLogger.logDebug("Screenshot saved to: " + savedFilePath);
				} else {
					Logger.logError("Failed saving screenshot");
				}
			}
		}
		return result;
	}

	// save Bitmap to a JPEG file
	private boolean saveBitmapToFile(Bitmap bitmap, String fileName) {
		boolean result = false;
		File f = new File(fileName);

		FileOutputStream out = null;
		try {
			if (!f.createNewFile()) {
				Logger.logError("Failed creating file: " + f.getAbsolutePath());
			}
			out = new FileOutputStream(f);
			// Quality 80 on the 0 to 100 scale of Bitmap.compress; its boolean return is not
			// checked, so result becomes true once the stream opened without an exception.
			bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
			savedFilePath = f.getAbsolutePath();
			result = true;
		}
		catch (Exception e) {
			Logger.logError("Failed creating file: " + f.getAbsolutePath());
		}
		finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (Exception e) {
				}
			}
			// The bitmap is recycled whether or not the write succeeded, so it cannot be drawn or
			// reused after this call.
			bitmap.recycle();
		}

		return result;
	}

	// save the ad info to a file
	private boolean saveAdInfo(File baseFolder) {
		boolean result = false;
		// Without feedback text no file is written and false is returned.
		if (feedbackText != null) {
			File targetFolder = new File(baseFolder.getAbsolutePath(), "txt");
			if (!ensureDirectory(targetFolder)) {
				Logger.logError("Failed creating folder: " + targetFolder.getAbsolutePath());
			} else {
				// remove unnecessary files
				pruneOldFiles(targetFolder);

				// save a file
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern, Locale.US);
				String name = String.format("%s%s%s.txt", targetFolder.getPath(), File.separator, sdf.format(captureDate));
				// getBytes encodes with the platform default charset.
				result = writeBytesToFile(feedbackText.getBytes(), name);
				if (result) {
					AdSdkLogger.logDebug("ad info to: " + savedFilePath);
				} else {
					Logger.logError("Failed saving ad info");
				}
			}
		}
		return result;
	}
}
