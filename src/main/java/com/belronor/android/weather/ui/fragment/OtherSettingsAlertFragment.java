package com.belronor.android.weather.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belronor.android.framework.utils.Ui;
import com.belronor.android.weather.R;

/**
 * The base of the alert settings screens: the other settings with a panel about the alerts,
 * made of the screen's holder and page layouts.
 */
public abstract class OtherSettingsAlertFragment extends OtherSettingsFragment {

    public abstract int getLayoutPage();

    public abstract int getLayoutItem();

    @Override
    protected void initializeContent(LayoutInflater inflater, View content, boolean withHeader) {
        super.initializeContent(inflater, content, withHeader);
        ViewGroup container = Ui.viewById(content, R.id.settings_alert_panel_container);
        ViewGroup holder = (ViewGroup) inflater.inflate(getLayoutItem(), container, false);
        holder.addView(inflater.inflate(getLayoutPage(), holder, false));
        container.addView(holder);
    }
}
