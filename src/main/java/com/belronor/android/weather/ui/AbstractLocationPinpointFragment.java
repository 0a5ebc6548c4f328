package com.belronor.android.weather.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.belronor.android.framework.app.settings.location.WSIAppLocationsSettings;
import com.belronor.android.framework.app.settings.location.WSILocation;
import com.belronor.android.framework.app.ui.fragment.WSIAppFragment;
import com.belronor.android.framework.utils.Ui;
import com.belronor.android.weather.R;

/**
 * The base of the screens that name a place: the place comes in the arguments ("location_key"),
 * the user edits its name, and the named place is kept with the saved places.
 */
public abstract class AbstractLocationPinpointFragment extends WSIAppFragment {

    protected WSIAppLocationsSettings mLocationSettings;
    protected WSILocation mLocation;
    /** Set when the edited name is to be kept. */
    protected boolean mFragmentStatePreservingNeeded;
    protected boolean isNewCurrentLocation;
    /** False when the place is being picked for alerts rather than edited among the saved places. */
    protected boolean isEditLocationControlVisible;
    private EditText mNickname;

    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        super.initializeContent(inflater, content);
        mLocationSettings = mWsiApp.getSettingsManager().getSettings(WSIAppLocationsSettings.class);
        mLocation = getArguments().getParcelable("location_key");
        isEditLocationControlVisible = !getArguments().getBoolean("location_set_as_home_key", false);
        mNickname = Ui.viewById(content, R.id.location_nickname_edit);
        mNickname.setText(mLocation.getShortDescription());
    }

    /**
     * Keeps the edited name when asked to: the place keeps its point under the new name.
     *
     * @return false when the name is empty, so the screen stays
     */
    protected boolean handleFragmentStateIfNeeded() {
        if (mFragmentStatePreservingNeeded) {
            String name = mNickname.getText().toString().trim();
            if (name.isEmpty()) {
                return false;
            }
            mLocation = new WSILocation(mLocation.getGeoPoint().latitude, mLocation.getGeoPoint().longitude, name,
                    mLocation.getLongDescription(false), false);
            mLocationSettings.addStationaryLocation(mLocation);
        }
        return true;
    }
}
