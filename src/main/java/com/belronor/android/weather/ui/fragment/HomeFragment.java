package com.belronor.android.weather.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belronor.android.framework.app.advertising.AdViewController;
import com.belronor.android.framework.app.settings.advertising.WSIAppAdvertisingSettings;
import com.belronor.android.framework.app.ui.fragment.WSIAppFragment;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.framework.utils.Ui;
import com.belronor.android.weather.R;

/**
 * The home screen: the container the home cards go into, with the screen's ad slot.
 */
public class HomeFragment extends WSIAppFragment {

    private AdViewController mAdViewController;

    @Override
    protected int getLayout() {
        return R.layout.fragment_home;
    }

    @Override
    protected DestinationEndPoint getScreenId() {
        return DestinationEndPoint.HOME;
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        super.initializeContent(inflater, content);
        ViewGroup adHolder = Ui.viewById(content, R.id.home_ad_holder);
        mAdViewController = new AdViewController(getActivity(), adHolder,
                mWsiApp.getSettingsManager().getSettings(WSIAppAdvertisingSettings.class).getAdvertising(getScreenId()));
        mAdViewController.activate();
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdViewController.onResume();
    }

    @Override
    public void onPause() {
        mAdViewController.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mAdViewController.onDestroy();
        super.onDestroyView();
    }
}
