/*
 * Holds the lifecycle callbacks an Activity forwards to it. setActivity must come before onCreate,
 * which reads the activity to turn on hardware acceleration on API 11 and above. Subclasses
 * override handleOnResume and handleOnPause, and the other callbacks are empty defaults.
 */
package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

public class AdActivityBase {

	private Activity activity;

	private Object intentData;

	public void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= 11) {
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onRestart() {
	}

	/**
	 * When Utils.isMultiWindowMode reports true, onStart and onStop drive the hooks; otherwise
	 * onResume and onPause do, so one pair fires per mode.
	 */
	public void onStart() {
		if (Utils.isMultiWindowMode(activity)) {
			handleOnResume();
		}
	}

	public void onResume() {
		if (!Utils.isMultiWindowMode(activity)) {
			handleOnResume();
		}
	}

	public void onPause() {
		if (!Utils.isMultiWindowMode(activity)) {
			handleOnPause();
		}
	}

	public void onStop() {
		if (Utils.isMultiWindowMode(activity)) {
			handleOnPause();
		}
	}

	public void onDestroy() {
		// From here getActivity returns null.
		activity = null;
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	protected void handleOnResume() {
	}

	protected void handleOnPause() {
	}

	public Object getSystemService(String name) {
		return null;
	}

	public void finish() {
	}

	public OrientationHandlerInterface getOrientationHandler() {
		return new OrientationHandlerInterface() {
			@Override
			public void checkOrientation() {
			}
		};
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setIntentData(Object data) {
		this.intentData = data;
	}

	public Object getIntentData() {
		return intentData;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
