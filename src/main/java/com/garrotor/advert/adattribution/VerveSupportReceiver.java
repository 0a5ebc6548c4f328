/*
 * Turns incoming broadcasts into starts of the support service while the SDK is on. Recognised
 * actions are started through WakeLockManager with the action copied, plus the collect name for
 * start_collect. Any other action, including a missing intent, goes through
 * SupportServiceUtils.startSupportService, signed with this receiver's class name.
 */
package com.garrotor.advert.adattribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.WakeLockManager;

/**
 * {@link BroadcastReceiver} which forwards known actions to {@link VerveSupportService}
 * and starts the support service for any other intent.
 */
public final class VerveSupportReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intentIn) {
		// When the SDK is off, every broadcast is ignored.
		if (VerveAdSDK.isOn(context)) {
			Intent serviceIntent = null;
			// A null intent gives a null action, which ends in the fallback branch.
			String action = (intentIn != null) ? intentIn.getAction() : null;
			if ("start_collect".equals(action)) {
				serviceIntent = new Intent(context, VerveSupportService.class);
				Bundle bundle = intentIn.getExtras();
				if (bundle != null) {
					String collectName = bundle.getString("PayloadCollect");
					// The PayloadCollect extra is forwarded as collect_name only when it is
					// non-empty.
					if (!TextUtils.isEmpty(collectName)) {
						serviceIntent.putExtra("collect_name", collectName);
					}
				}
			} else if ("start_deliver".equals(action) ||
					"start_location_request".equals(action) ||
					"request_configuration".equals(action) ||
					"geofence_query_request".equals(action) ||
					"geofence_sort_request".equals(action) ||
					"geofence_dispatch_events_request".equals(action) ||
					"start_swirl".equals(action)
					) {
				serviceIntent = new Intent(context, VerveSupportService.class);
			} else {
				SupportServiceUtils.startSupportService(context, getClass().getCanonicalName());
			}
			if (serviceIntent != null) {
				serviceIntent.setAction(action);
				// The service configuration is loaded here and passed along with the intent.
				WakeLockManager.instance().handleWakeLockAndStartService(context, serviceIntent, VerveSupportService.loadConfiguration(context));
			}
		}
	}
}
