/*
 * Location list for choosing the current location, as opposed to the home location. In interaction
 * mode 1 a tap opens the nickname editor and the footer is hidden; otherwise the null row at index
 * 0 selects GPS once the location permission and GPS checks pass, and any other row becomes the
 * stationary current location, each success popping back with RESULT_OK. A denied GPS permission
 * is requested with code 122, and onRequestPermissionsResult finishes the GPS choice or shows a
 * dialog.
 */
package com.belronor.android.weather.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.belronor.android.framework.app.settings.location.LocationUtils;
import com.belronor.android.framework.app.settings.location.WSILocation;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.framework.utils.ObjUtils;
import com.belronor.android.framework.utils.PermissionUtils;

public class LocationFragment extends AbstractLocationFragment {

    @Override
    public DestinationEndPoint getScreenId() {
        return DestinationEndPoint.LOCATIONS;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean hasEditButton() {
        return true;
    }

    @Override
    public boolean hasAddLocationButton() {
        return true;
    }

    @Override
    public void onLocationClick(int index, WSILocation wsiLocation) {
        // Mode 1 edits instead of selecting; isFooterEnabled hides the footer in the same mode.
        if (1 == getInteractionMode()) {
            startEditNicknameLocationScreen(wsiLocation, false, false);
        } else {
            if (wsiLocation == null && index == 0) {

                final boolean isGPSAvailable = LocationUtils.isGpsEnabled(mWsiApp);
                // Permission is taken as granted unless PermissionUtils.doCheckPermissions says
                // runtime checks apply.
                boolean isGPSPermited = true;
                if (PermissionUtils.doCheckPermissions()) {
                    isGPSPermited = PermissionUtils.isLocationPermissionsGranted(mWsiApp);
                }

                // Checks run in order: permission first, then whether GPS is on, and only then is
                // GPS made current. Request code 122 is the value onRequestPermissionsResult
                // matches.
                if (!isGPSPermited) {
                    PermissionUtils.checkLocationPermissions(this, 122);
                } else if (!isGPSAvailable) {
                    mComponentsProvider.getNavigator().showDialog(10036);
                } else {
                    mLocationsSettings.setGPSLocationAsCurrent();
                    Bundle bundle = new Bundle(1);
                    bundle.putInt("screen_result", Activity.RESULT_OK);
                    mComponentsProvider.getNavigator().popBackStack(bundle);
                }
            } else {
                // Every other tap stores the tapped location as the stationary current location.
                mLocationsSettings.setStationaryLocationAsCurrent(wsiLocation);

                Bundle bundle = new Bundle(1);
                bundle.putInt("screen_result", Activity.RESULT_OK);
                mComponentsProvider.getNavigator().popBackStack(bundle);
            }

        }
    }

    @Override
    public boolean shouldReturnFromPinpoint() {
        return true;
    }

    @Override
    public boolean isLocationSelected(WSILocation wsiLocation) {
        // The null row is selected when GPS is current; any other row is selected when
        // ObjUtils.equals matches it to the current location.
        return (wsiLocation == null && mLocationsSettings.isGPSLocationSetAsCurrent())
                || ObjUtils.equals(mLocationsSettings.getCurrentLocation(), wsiLocation);
    }

    @Override
    public boolean isFooterEnabled() {
        return (1 != getInteractionMode());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // An empty result array, as Android gives for an interrupted request, leaves the screen
        // unchanged.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 122: {
                    // Only the first grant result is read; a grant makes GPS current and pops with
                    // RESULT_OK as a direct GPS tap does.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        mLocationsSettings.setGPSLocationAsCurrent();
                        Bundle bundle = new Bundle(1);
                        bundle.putInt("screen_result", Activity.RESULT_OK);
                        mComponentsProvider.getNavigator().popBackStack(bundle);
                    } else {
                        // On denial the dialog is posted 10 ms later through a Handler on the
                        // calling thread instead of being shown at once.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mComponentsProvider.getNavigator().showDialog(10047);
                            }
                        }, 10);
                    }
                }
            }
        }
    }

}
