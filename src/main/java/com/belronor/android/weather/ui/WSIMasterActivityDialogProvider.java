package com.belronor.android.weather.ui;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.ui.dialogs.AlertDialogFragmentBuilder;
import com.belronor.android.framework.app.ui.dialogs.DialogBuildersFactory;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.framework.utils.WSIAppComponentsProvider;
import com.belronor.android.weather.R;

/**
 * The dialogs every screen of the master activity can show: 10036, location services are off
 * (with the way to their settings).
 */
public class WSIMasterActivityDialogProvider {
    private final WSIAppComponentsProvider componentsProvider;
    private final Activity activity;

    private WSIMasterActivityDialogProvider(WSIAppComponentsProvider componentsProvider, Activity activity) {
        this.componentsProvider = componentsProvider;
        this.activity = activity;
    }

    public static WSIMasterActivityDialogProvider getInstance(WSIApp app, WSIAppComponentsProvider componentsProvider, Activity activity) {
        return new WSIMasterActivityDialogProvider(componentsProvider, activity);
    }

    public void initDialogFragmentBuilders(DestinationEndPoint screen) {
        AlertDialogFragmentBuilder locationOff = DialogBuildersFactory.createAlertDialogFragmentBuilder(activity,
                componentsProvider.getNavigator(), 10036);
        locationOff.setTitle(activity.getString(R.string.location_services_disabled_title));
        locationOff.setMessage(activity.getString(R.string.location_services_disabled_message));
        locationOff.setCancelable(true);
        locationOff.setPositiveButton(R.string.android_permission_dialog_settings,
                v -> activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        locationOff.setNegativeButton(R.string.android_permission_dialog_cancel, null);
        componentsProvider.getNavigator().addDialogBuilder(locationOff, 10036, screen);
    }
}
