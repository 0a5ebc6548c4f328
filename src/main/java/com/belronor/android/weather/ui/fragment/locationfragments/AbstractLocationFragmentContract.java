package com.belronor.android.weather.ui.fragment.locationfragments;

import com.belronor.android.framework.app.settings.location.WSILocation;

/**
 * What the locations list adapter asks of its location screen.
 */
public interface AbstractLocationFragmentContract {
    boolean isFooterEnabled();

    void fixLocationPosition(WSILocation location, int position);

    void onLocationClick(int position, WSILocation location);

    void deleteLocation(WSILocation location);

    void onFooterClicked();

    int getInteractionMode();

    String getUseCurrentLocationString();

    boolean isLocationSelected(WSILocation location);

    WSILocation getHomeLocation();
}
