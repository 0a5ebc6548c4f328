/*
 * First-run screen for weather notification settings, reusing OtherSettingsFragment with the
 * station reset container and header hidden. The continue button goes on to FUE_ALERT_NOTIFICATION
 * when any alert is enabled; otherwise it ends the first-user-experience flow itself, marking it
 * passed, consuming the pending destination stored in WSIAppUiSettings and going there, or to HOME
 * when none is set. The title shows the home location, and handleHomeLocationUpdate refreshes it
 * on the current view.
 */
package com.belronor.android.weather.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belronor.android.framework.app.settings.location.WSIAppLocationsSettings;
import com.belronor.android.framework.app.settings.location.WSILocation;
import com.belronor.android.framework.app.settings.ui.WSIAppUiSettings;
import com.belronor.android.framework.app.ui.navigation.Navigator;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.fragment.OtherSettingsFragment;

public class FUEWeatherNotification extends OtherSettingsFragment {

    @Override
    protected DestinationEndPoint getScreenId() {
        return DestinationEndPoint.FUE_WEATHER_NOTIFICATION;
    }

    @Override
    protected int getLayout() {
        return R.layout.fue_weather_notification;
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View contentView) {
        super.initializeContent(inflater, contentView, false);

        initView(contentView);

        // Hidden after the base setup has bound the layout, so these reset views are already in
        // place when looked up.
        View resetContainer = contentView.findViewById(R.id.settings_station_reset_container);
        resetContainer.setVisibility(View.GONE);
        View resetHeader = contentView.findViewById(R.id.settings_station_reset_header);
        resetHeader.setVisibility(View.GONE);
    }

    @Override
    protected void handleHomeLocationUpdate() {
        initScreenTitle(getView(), mWsiApp.getSettingsManager().getSettings(WSIAppLocationsSettings.class));
    }

    private void initView(View contentView) {
        WSIAppLocationsSettings locationsSettings = mWsiApp.getSettingsManager().getSettings(WSIAppLocationsSettings.class);

        final View doneButton = contentView.findViewById(R.id.location_nickname_continue_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With alerts on, the alert screen finishes the flow; this screen only finishes it
                // when no alert is enabled.
                if (anyAlertsEnabled()) {
                    mComponentsProvider.getNavigator().navigateTo(DestinationEndPoint.FUE_ALERT_NOTIFICATION,
                            null, Navigator.NavigationAction.FUE);
                } else {
                    final WSIAppUiSettings uiSettings = mWsiApp.getSettingsManager().getSettings(WSIAppUiSettings.class);
                    uiSettings.setFirstUserExperienceFlowPassed();
                    DestinationEndPoint nextScreenId = uiSettings.getDestinationEndPointToNavigate();
                    // The destination is cleared before navigating, but the local copy still
                    // drives the navigation: a pending X leaves INVALID stored and goes to X,
                    // while INVALID goes to HOME.
                    uiSettings.setDestinationEndPointToNavigate(DestinationEndPoint.INVALID);
                    mComponentsProvider.getNavigator().navigateTo(nextScreenId != DestinationEndPoint.INVALID ? nextScreenId : DestinationEndPoint.HOME,
                            null, Navigator.NavigationAction.FUE);
                }
            }
        });

        initScreenTitle(contentView, locationsSettings);
    }

    private void initScreenTitle(View contentView, WSIAppLocationsSettings locationsSettings) {
        TextView titleText = (TextView) contentView.findViewById(R.id.weather_notification_location_title);
        final WSILocation homeLocation = locationsSettings.getHomeLocation();
        // Same title rule as the alert screen: short description of the home location, "searching"
        // when GPS is home with no location yet, otherwise the layout's text.
        if (homeLocation != null) {
            titleText.setText(homeLocation.getShortDescription());
        } else if (locationsSettings.isGPSLocationSetAsHome()) {
            titleText.setText(R.string.searching);
        }
    }


}
