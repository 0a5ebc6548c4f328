/*
 * First-run screen for alert notifications that titles itself with the home location and ends the
 * first-user-experience flow. The continue button marks the flow passed in WSIAppUiSettings, then
 * reads the stored pending destination: if one is set it navigates there with the FUE action and
 * clears it back to INVALID, otherwise it goes to HOME. The same title logic runs at setup and
 * again through handleHomeLocationUpdate, which works on getView() and so needs the fragment's
 * view to exist.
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
import com.belronor.android.weather.ui.fragment.OtherSettingsAlertFragment;

public class FUEAlertNotification extends OtherSettingsAlertFragment {

    @Override
    protected DestinationEndPoint getScreenId() {
        return DestinationEndPoint.FUE_ALERT_NOTIFICATION;
    }

    @Override
    protected int getLayout() {
        return R.layout.fue_alert_notification;
    }

    @Override
    public int getLayoutPage() {
        return R.layout.fue_startup_panel;
    }

    @Override
    public int getLayoutItem() {
        return R.layout.startup_panel_holder;
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View contentView) {
        // initView looks up views in the inflated layout, so it must run after the base setup.
        super.initializeContent(inflater, contentView, false);
        initView(contentView);
    }

    protected void handleHomeLocationUpdate() {
        initScreenTitle(getView(), mWsiApp.getSettingsManager().getSettings(WSIAppLocationsSettings.class));
    }

    private void initView(View contentView) {
        WSIAppLocationsSettings locationsSettings = mWsiApp.getSettingsManager().getSettings(WSIAppLocationsSettings.class);

        final View doneButton = contentView.findViewById(R.id.location_nickname_continue_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WSIAppUiSettings uiSettings = mWsiApp.getSettingsManager().getSettings(WSIAppUiSettings.class);
                // The flow is marked passed before either branch, so it counts as done whichever
                // screen comes next.
                uiSettings.setFirstUserExperienceFlowPassed();

                DestinationEndPoint nextScreenId = uiSettings.getDestinationEndPointToNavigate();

                if (nextScreenId != DestinationEndPoint.INVALID) {
                    mComponentsProvider.getNavigator().navigateTo(nextScreenId,
                            null, Navigator.NavigationAction.FUE);
                    // The pending destination is cleared only after navigating to it, so a later
                    // pass does not reuse it; the HOME branch leaves it untouched because it is
                    // already INVALID.
                    uiSettings.setDestinationEndPointToNavigate(DestinationEndPoint.INVALID);
                } else {
                    mComponentsProvider.getNavigator().navigateTo(DestinationEndPoint.HOME,
                            null, Navigator.NavigationAction.FUE);
                }
            }
        });

        initScreenTitle(contentView, locationsSettings);
    }

    private void initScreenTitle(View contentView, WSIAppLocationsSettings locationsSettings) {
        TextView titleText = (TextView) contentView.findViewById(R.id.weather_notification_location_title);
        final WSILocation homeLocation = locationsSettings.getHomeLocation();
        // A known home location shows its short description; with no home location but GPS set as
        // home the title reads "searching"; if neither holds, the layout's own text stays.
        if (homeLocation != null) {
            titleText.setText(homeLocation.getShortDescription());
        } else if (locationsSettings.isGPSLocationSetAsHome()) {
            titleText.setText(R.string.searching);
        }
    }

}
