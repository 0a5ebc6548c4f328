package com.belronor.android.weather.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.belronor.android.framework.app.settings.location.WSIAppLocationsSettings;
import com.belronor.android.framework.app.settings.location.WSILocation;
import com.belronor.android.framework.app.ui.fragment.WSIAppFragment;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.framework.utils.Ui;
import com.belronor.android.weather.R;

/**
 * Adds a place the user names, with its coordinates, to the saved places.
 */
public class LocationSearchFragment extends WSIAppFragment {

    @Override
    protected int getLayout() {
        return R.layout.location_search_view;
    }

    @Override
    protected DestinationEndPoint getScreenId() {
        return DestinationEndPoint.LOCATION_SEARCH;
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, final View content) {
        super.initializeContent(inflater, content);
        Ui.viewById(content, R.id.location_search_add).setOnClickListener(v -> {
            String name = ((EditText) Ui.viewById(content, R.id.location_search_name)).getText().toString().trim();
            double latitude;
            double longitude;
            try {
                latitude = Double.parseDouble(((EditText) Ui.viewById(content, R.id.location_search_latitude)).getText().toString());
                longitude = Double.parseDouble(((EditText) Ui.viewById(content, R.id.location_search_longitude)).getText().toString());
            } catch (NumberFormatException e) {
                latitude = Double.NaN;
                longitude = Double.NaN;
            }
            if (name.isEmpty() || !(Math.abs(latitude) <= 90) || !(Math.abs(longitude) <= 180)) {
                ((EditText) Ui.viewById(content, R.id.location_search_name)).setError(getString(R.string.location_search_invalid));
                return;
            }
            mWsiApp.getSettingsManager().getSettings(WSIAppLocationsSettings.class)
                    .addStationaryLocation(new WSILocation(latitude, longitude, name, name, false));
            Bundle result = new Bundle(1);
            result.putInt("screen_result", Activity.RESULT_OK);
            mComponentsProvider.getNavigator().popBackStack(result);
        });
    }
}
