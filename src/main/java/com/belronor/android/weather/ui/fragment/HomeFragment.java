package com.belronor.android.weather.ui.fragment;

import com.belronor.android.framework.app.ui.fragment.WSIAppFragment;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.weather.R;

/**
 * The home screen: the container the home cards and ads go into.
 */
public class HomeFragment extends WSIAppFragment {

    @Override
    protected int getLayout() {
        return R.layout.fragment_home;
    }

    @Override
    protected DestinationEndPoint getScreenId() {
        return DestinationEndPoint.HOME;
    }
}
