/*
 * Nickname editor screen built on AbstractLocationPinpointFragment with its own layout and a done
 * button. Done returns the edited location to the previous screen through a pop result holding
 * "action_done" = true and "location_key", the pair AlertLocationFragment.onNavigation reads to
 * save a home location.
 */
package com.belronor.android.weather.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.weather.R;

public class LocationNicknameFragment extends AbstractLocationPinpointFragment {

    @Override
    protected int getLayout() {
        return R.layout.location_nickname_view;
    }

    @Override
    protected DestinationEndPoint getScreenId() {
        return DestinationEndPoint.LOCATION_NICKNAME;
    }

    /********************************* Initialization Section *********************************/

    @Override
    protected void initializeContent(LayoutInflater inflater, View contentView) {
        super.initializeContent(inflater, contentView);
        initDoneBtn(contentView);
    }

    /********************************* View Setup Section *********************************/

    private void initDoneBtn(View contentView) {
        final View doneButton = contentView.findViewById(R.id.location_nickname_view_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preserving flag is set before handleFragmentStateIfNeeded, and nothing below
                // runs unless that call returns true.
                mFragmentStatePreservingNeeded = true;
                if (handleFragmentStateIfNeeded()) {
                    isNewCurrentLocation = true;
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("action_done", true);
                    bundle.putParcelable("location_key", mLocation);
                    // The location is added as an other alert location only when the edit-location
                    // control is hidden; with it visible, the location is just returned.
                    if (!isEditLocationControlVisible)
                        mLocationSettings.addOtherAlertLocation(mLocation);
                    mComponentsProvider.getNavigator().popBackStack(bundle);
                }
            }
        });
    }
}
