package com.belronor.android.framework.app.settings.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.belronor.android.framework.app.ui.UITheme;
import com.belronor.android.framework.utils.DestinationEndPoint;

/**
 * The screen flow the app remembers: whether the first run is passed, and the screen to open
 * after it.
 */
public class WSIAppUiSettings {
    private static final String PREFS = "WSIAppUiSettings";
    private static final String FIRST_RUN_PASSED = "first_user_experience_passed";
    private static final String PENDING_DESTINATION = "destination_to_navigate";
    private final SharedPreferences prefs;

    public WSIAppUiSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isFirstUserExperienceFlowPassed() {
        return prefs.getBoolean(FIRST_RUN_PASSED, false);
    }

    public void setFirstUserExperienceFlowPassed() {
        prefs.edit().putBoolean(FIRST_RUN_PASSED, true).apply();
    }

    /** The app's theme: its screens have the skin's colour as background, with no picture. */
    public UITheme getUITheme() {
        return new UITheme(null);
    }

    public DestinationEndPoint getDestinationEndPointToNavigate() {
        return DestinationEndPoint.valueOf(prefs.getString(PENDING_DESTINATION, DestinationEndPoint.INVALID.name()));
    }

    public void setDestinationEndPointToNavigate(DestinationEndPoint destination) {
        prefs.edit().putString(PENDING_DESTINATION, destination.name()).apply();
    }
}
