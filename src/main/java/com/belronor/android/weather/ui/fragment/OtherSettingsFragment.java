package com.belronor.android.weather.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belronor.android.framework.app.notification.PushNotificationType;
import com.belronor.android.framework.app.settings.location.WSIAppLocationsSettings;
import com.belronor.android.framework.app.settings.location.WSILocation;
import com.belronor.android.framework.app.settings.notification.WSIAppNotificationSettings;
import com.belronor.android.framework.app.settings.notification.WSIAppPushAlertsSettings;
import com.belronor.android.framework.app.ui.fragment.WSIAppFragment;
import com.belronor.android.framework.app.ui.navigation.Navigator;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.framework.utils.Ui;
import com.belronor.android.weather.R;

/**
 * The other settings screen: the home location the alerts follow and the way to the other alert
 * types.
 */
public class OtherSettingsFragment extends WSIAppFragment {

    @Override
    protected int getLayout() {
        return R.layout.fragment_other_settings;
    }

    @Override
    protected DestinationEndPoint getScreenId() {
        return DestinationEndPoint.SETTINGS_OTHER;
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        initializeContent(inflater, content, true);
    }

    /**
     * @param withHeader whether the screen has the settings header with its close button
     */
    protected void initializeContent(LayoutInflater inflater, View content, boolean withHeader) {
        super.initializeContent(inflater, content);
        if (withHeader) {
            Ui.viewById(content, R.id.configuration_screen_header_close_button)
                    .setOnClickListener(v -> mComponentsProvider.getNavigator().popBackStack());
            TextView title = Ui.viewById(content, R.id.configuration_screen_header_title);
            title.setText(R.string.settings_other_title);
        }
        Ui.viewById(content, R.id.weather_notification_location_title).setOnClickListener(v -> mComponentsProvider.getNavigator()
                .navigateTo(DestinationEndPoint.ALERT_LOCATION, null, Navigator.NavigationAction.OPEN_VIA_PAGE));
        Ui.viewById(content, R.id.settings_other_alert_types_row).setOnClickListener(v -> mComponentsProvider.getNavigator()
                .navigateTo(DestinationEndPoint.OTHER_ALERT_TYPES_SETTINGS, null, Navigator.NavigationAction.OPEN_VIA_PAGE));
    }

    @Override
    public void onResume() {
        super.onResume();
        handleHomeLocationUpdate();
    }

    /** Shows the home location the alerts follow. */
    protected void handleHomeLocationUpdate() {
        WSIAppLocationsSettings locationsSettings = mWsiApp.getSettingsManager().getSettings(WSIAppLocationsSettings.class);
        WSILocation home = locationsSettings.getHomeLocation();
        TextView title = Ui.viewById(getView(), R.id.weather_notification_location_title);
        if (home != null) {
            title.setText(home.getShortDescription());
        } else if (locationsSettings.isGPSLocationSetAsHome()) {
            title.setText(R.string.searching);
        }
    }

    /** Whether any push alert type is on. */
    protected boolean anyAlertsEnabled() {
        WSIAppPushAlertsSettings alerts = mWsiApp.getSettingsManager().getSettings(WSIAppNotificationSettings.class).getPushAlerstSettings();
        for (PushNotificationType type : PushNotificationType.values()) {
            if (alerts.isPushAlertsTypeEnabled(type)) {
                return true;
            }
        }
        return false;
    }
}
