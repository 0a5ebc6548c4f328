package com.belronor.android.weather.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.headlines.HeadlineItem;
import com.belronor.android.framework.app.settings.ui.WSIAppUiSettings;
import com.belronor.android.framework.app.ui.WSIAppFragmentActivity;
import com.belronor.android.framework.app.ui.fragment.WSIAppFragment;
import com.belronor.android.framework.app.ui.navigation.Navigator;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.fragment.HomeFragment;
import com.belronor.android.weather.ui.fragment.LocationSearchFragment;
import com.belronor.android.weather.ui.fragment.MRSSVideoFragment;
import com.belronor.android.weather.ui.fragment.MultiGraphicHeadlineFragment;
import com.belronor.android.weather.ui.fragment.OtherAlertTypeFragment;
import com.belronor.android.weather.ui.fragment.OtherSettingsFragment;
import com.belronor.android.weather.ui.fragment.VideoHeadlineFragment;
import com.belronor.android.weather.ui.videoplayer.autoplay.AutoplayableComponent;

import java.util.EnumMap;
import java.util.Map;

/**
 * The launcher activity: the app's frame, whose container holds the screens. The first run opens
 * on its first screen; later starts open home, or the screen the intent's "screen" extra names
 * (after the first run, when that is not passed yet).
 */
public class MasterActivity extends WSIAppFragmentActivity implements HeadlineItem.HeadlinesContext {

    public static final String EXTRA_SCREEN = "screen";

    private Navigator navigator;
    private final BackgroundImageProvider backgroundImageProvider = new BackgroundImageProvider();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master);

        Map<DestinationEndPoint, Class<? extends Fragment>> screens = new EnumMap<>(DestinationEndPoint.class);
        screens.put(DestinationEndPoint.HOME, HomeFragment.class);
        screens.put(DestinationEndPoint.SETTINGS_OTHER, OtherSettingsFragment.class);
        screens.put(DestinationEndPoint.OTHER_ALERT_TYPES_SETTINGS, OtherAlertTypeFragment.class);
        screens.put(DestinationEndPoint.FUE_WEATHER_NOTIFICATION, FUEWeatherNotification.class);
        screens.put(DestinationEndPoint.FUE_ALERT_NOTIFICATION, FUEAlertNotification.class);
        screens.put(DestinationEndPoint.LOCATIONS, LocationFragment.class);
        screens.put(DestinationEndPoint.ALERT_LOCATION, AlertLocationFragment.class);
        screens.put(DestinationEndPoint.LOCATION_NICKNAME, LocationNicknameFragment.class);
        screens.put(DestinationEndPoint.LOCATION_SEARCH, LocationSearchFragment.class);
        screens.put(DestinationEndPoint.VIDEO_HEADLINE, VideoHeadlineFragment.class);
        screens.put(DestinationEndPoint.MULTI_GRAPHIC_HEADLINE, MultiGraphicHeadlineFragment.class);
        screens.put(DestinationEndPoint.VIDEO_PLAYER, MRSSVideoFragment.class);
        navigator = new Navigator(this, R.id.master_content, screens);

        if (savedInstanceState == null) {
            openFirstScreen();
        }
    }

    private void openFirstScreen() {
        WSIAppUiSettings uiSettings = getWSIApp().getSettingsManager().getSettings(WSIAppUiSettings.class);
        String screen = getIntent().getStringExtra(EXTRA_SCREEN);
        DestinationEndPoint requested = screen != null ? DestinationEndPoint.valueOf(screen) : DestinationEndPoint.HOME;
        if (!uiSettings.isFirstUserExperienceFlowPassed()) {
            if (requested != DestinationEndPoint.HOME) {
                uiSettings.setDestinationEndPointToNavigate(requested);
            }
            navigator.navigateTo(DestinationEndPoint.FUE_WEATHER_NOTIFICATION, null, Navigator.NavigationAction.FUE);
        } else {
            if (requested != DestinationEndPoint.HOME) {
                navigator.navigateTo(DestinationEndPoint.HOME, null, Navigator.NavigationAction.OPEN_VIA_PAGE);
            }
            navigator.navigateTo(requested, null, Navigator.NavigationAction.OPEN_VIA_PAGE);
        }
    }

    public WSIApp getWSIApp() {
        return WSIApp.from(this);
    }

    @Override
    public Navigator getNavigator() {
        return navigator;
    }

    @Override
    public AutoplayableComponent getAutoPlayVideoPlayer() {
        Fragment home = getSupportFragmentManager().findFragmentByTag(DestinationEndPoint.HOME.name());
        return home instanceof HomeFragment ? ((HomeFragment) home).getAutoplayableComponent() : null;
    }

    @Override
    public BackgroundImageProvider getBackgroundImageProvider() {
        return backgroundImageProvider;
    }

    @Override
    public void onBackPressed() {
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.master_content);
        if (!(screen instanceof WSIAppFragment && ((WSIAppFragment) screen).hasInternalBackStack()
                && ((WSIAppFragment) screen).popInternalBackStack(null))) {
            navigator.popBackStack();
        }
    }
}
