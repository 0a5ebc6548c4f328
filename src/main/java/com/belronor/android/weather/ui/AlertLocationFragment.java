/*
 * Lets the user pick the location that alerts use, stored as the home location in
 * mLocationsSettings. Tapping a pinpointed location (or the null current-location row at index 0)
 * saves it as home and pops back with a RESULT_OK result; any other location opens the nickname
 * editor first. When that flow comes back to this screen with "action_done" and a "location_key"
 * parcel in its arguments, onNavigation saves that location as home and pops with the same result.
 * isLocationSelected marks the row matching the home setting.
 */
package com.belronor.android.weather.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belronor.android.framework.app.settings.location.LocationUtils;
import com.belronor.android.framework.app.settings.location.WSILocation;
import com.belronor.android.framework.app.ui.navigation.Navigator;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.weather.R;

public class AlertLocationFragment extends AbstractLocationFragment {

    /********************************* Animation Section *********************************/

    @Override
    public int getEnterAnimation() {
        return R.anim.slide_in_from_right;
    }

    @Override
    public int getExitAnimation() {
        return R.anim.slide_out_to_right;
    }

    /********************************* Title Section *********************************/

    @Override
    public DestinationEndPoint getScreenId() {
        return DestinationEndPoint.ALERT_LOCATION;
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View contentView) {
        super.initializeContent(inflater, contentView);
        final TextView topTitleView = (TextView) contentView.findViewById(R.id.locations_title);
        topTitleView.setText(R.string.settings_alert_location);
    }

    @Override
    public boolean hasEditButton() {
        return false;
    }

    @Override
    public boolean hasAddLocationButton() {
        return true;
    }

    @Override
    public void onLocationClick(int index, WSILocation wsiLocation) {
        // A null location at index 0 is the current-location row and is saved as home without a
        // pinpoint check; every other location must pass LocationUtils.isLocationPinpointed.
        if ((wsiLocation == null && index == 0)
              || LocationUtils.isLocationPinpointed(getActivity(), wsiLocation)) {
            mLocationsSettings.setHomeLocation(wsiLocation);

            // The single "screen_result" entry tells the previous screen a location was chosen.
            Bundle bundle = new Bundle(1);
            bundle.putInt("screen_result", Activity.RESULT_OK);
            mComponentsProvider.getNavigator().popBackStack(bundle);
            // Runs after popBackStack, so listeners hear about the change once the pop has been
            // requested.
            onLocationUpdated(index);
        } else {
            // An unpinpointed location goes to the nickname editor; its done button pops back with
            // "action_done" and "location_key", which onNavigation reads.
            startEditNicknameLocationScreen(wsiLocation, false, true);
        }
    }

    @Override
    public boolean shouldReturnFromPinpoint() {
        // Returns false where LocationFragment returns true.
        return false;
    }

    @Override
    public boolean isLocationSelected(WSILocation wsiLocation) {
        // The null row counts as selected when GPS is set as home; any other row is selected when
        // it is the stored home location.
        return (wsiLocation == null && mLocationsSettings.isGPSLocationSetAsHome())
                || mLocationsSettings.isHomeLocation(wsiLocation);
    }

    @Override
    public boolean isFooterEnabled() {
        return false;
    }

    @Override
    protected boolean hasFollowMeLocation() {
        return true;
    }

    @Override
    public void onNavigation(DestinationEndPoint source) {
        // All four checks must hold: the source is this screen, arguments exist, "action_done" is
        // true and "location_key" is present. getArguments() is tested for null first so the later
        // reads cannot fail on a missing bundle.
        if (getScreenId() == source && getArguments() != null && getArguments().getBoolean("action_done", false)
                && getArguments().getParcelable("location_key") != null) {

            final WSILocation wsiLocation = getArguments().getParcelable("location_key");
            mLocationsSettings.setHomeLocation(wsiLocation);
            // This bundle is handed to the navigator as the screen result.
            Bundle bundle = new Bundle(1);
            bundle.putInt("screen_result", Activity.RESULT_OK);
            mComponentsProvider.getNavigator().popBackStack(bundle);
        } else {
            super.onNavigation(source);
        }
    }

    @Override
    public String getUseCurrentLocationString() {
        return getString(R.string.alert_current_location_item);
    }

    @Override
    protected boolean onSearchRequested() {
        // Search opens as a page with the nickname editor turned off; false is returned after
        // navigating.
        Bundle bundle = new Bundle(1);
        bundle.putBoolean("param_show_nickname_editor", false);
        mComponentsProvider.getNavigator().navigateTo(DestinationEndPoint.LOCATION_SEARCH, bundle, Navigator.NavigationAction.OPEN_VIA_PAGE);
        return false;
    }
}
