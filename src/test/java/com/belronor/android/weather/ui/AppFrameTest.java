package com.belronor.android.weather.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.notification.PushNotificationType;
import com.belronor.android.framework.app.settings.location.WSIAppLocationsSettings;
import com.belronor.android.framework.app.settings.location.WSILocation;
import com.belronor.android.framework.app.settings.notification.WSIAppNotificationSettings;
import com.belronor.android.framework.app.settings.notification.WSIAppPushAlertsSettings;
import com.belronor.android.framework.app.settings.ui.WSIAppUiSettings;
import com.belronor.android.framework.app.ui.navigation.Navigator;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppFrameTest {

    private static WSIApp app() {
        return (WSIApp) RuntimeEnvironment.getApplication();
    }

    private static ActivityController<MasterActivity> start(String screen) {
        Intent intent = new Intent(app(), MasterActivity.class);
        if (screen != null) {
            intent.putExtra(MasterActivity.EXTRA_SCREEN, screen);
        }
        return Robolectric.buildActivity(MasterActivity.class, intent).setup();
    }

    private static DestinationEndPoint current(MasterActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getNavigator().getCurrentDestination();
    }

    private static void click(MasterActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WSIAppPushAlertsSettings alerts() {
        return app().getSettingsManager().getSettings(WSIAppNotificationSettings.class).getPushAlerstSettings();
    }

    private static WSIAppUiSettings ui() {
        return app().getSettingsManager().getSettings(WSIAppUiSettings.class);
    }

    @Test
    public void theFirstRunWithoutAlertsEndsOnHomeAndIsNotShownAgain() {
        MasterActivity activity = start(null).get();
        assertEquals(DestinationEndPoint.FUE_WEATHER_NOTIFICATION, current(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.settings_station_reset_container).getVisibility());

        click(activity, R.id.location_nickname_continue_button);
        assertEquals(DestinationEndPoint.HOME, current(activity));
        assertTrue(ui().isFirstUserExperienceFlowPassed());

        assertEquals(DestinationEndPoint.HOME, current(start(null).get()));
    }

    @Test
    public void withAnAlertOnTheFirstRunPassesTheAlertScreenAndOpensThePendingScreen() {
        app().getSettingsManager().getSettings(WSIAppLocationsSettings.class)
                .setHomeLocation(new WSILocation(40.71, -74.0, "New York", "New York, NY", false));
        alerts().setPushAlertsTypeEnable(PushNotificationType.PRECIPITATION, true);
        MasterActivity activity = start("SETTINGS_OTHER").get();
        assertEquals("New York", ((TextView) activity.findViewById(R.id.weather_notification_location_title)).getText().toString());

        click(activity, R.id.location_nickname_continue_button);
        assertEquals(DestinationEndPoint.FUE_ALERT_NOTIFICATION, current(activity));
        assertFalse(ui().isFirstUserExperienceFlowPassed());

        click(activity, R.id.location_nickname_continue_button);
        assertEquals(DestinationEndPoint.SETTINGS_OTHER, current(activity));
        assertTrue(ui().isFirstUserExperienceFlowPassed());
        assertEquals(DestinationEndPoint.INVALID, ui().getDestinationEndPointToNavigate());

        activity.getNavigator().popBackStack();
        assertEquals(DestinationEndPoint.HOME, current(activity));
    }

    @Test
    public void homesButtonsOpenTheLocationsAndSettingsScreensAndBackReturnsHome() {
        ui().setFirstUserExperienceFlowPassed();
        MasterActivity activity = start(null).get();
        click(activity, R.id.home_locations_button);
        assertEquals(DestinationEndPoint.LOCATIONS, current(activity));
        activity.onBackPressed();
        assertEquals(DestinationEndPoint.HOME, current(activity));

        click(activity, R.id.home_settings_button);
        assertEquals(DestinationEndPoint.SETTINGS_OTHER, current(activity));
        activity.onBackPressed();
        assertEquals(DestinationEndPoint.HOME, current(activity));
    }

    @Test
    public void otherAlertTypesAreSavedWhenLeavingTheScreen() {
        ui().setFirstUserExperienceFlowPassed();
        List<String> changed = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed.add(intent.getAction());
            }
        }, new IntentFilter(WSIAppPushAlertsSettings.ACTION_PUSH_ALERTS_CHANGED));
        MasterActivity activity = start("SETTINGS_OTHER").get();
        click(activity, R.id.settings_other_alert_types_row);
        assertEquals(DestinationEndPoint.OTHER_ALERT_TYPES_SETTINGS, current(activity));

        SwitchCompat precipitation = activity.findViewById(R.id.settings_precipitation_alerts);
        assertFalse(precipitation.isChecked());
        precipitation.setChecked(true);
        ((SwitchCompat) activity.findViewById(R.id.settings_station_alerts)).setChecked(true);
        assertFalse(alerts().isPushAlertsTypeEnabled(PushNotificationType.PRECIPITATION));

        click(activity, R.id.configuration_screen_header_close_button);
        assertEquals(DestinationEndPoint.SETTINGS_OTHER, current(activity));
        assertTrue(alerts().isPushAlertsTypeEnabled(PushNotificationType.PRECIPITATION));
        assertTrue(alerts().isPushAlertsTypeEnabled(PushNotificationType.ADHOC));
        assertFalse(alerts().isPushAlertsTypeEnabled(PushNotificationType.LIGHTNING));
        assertEquals(1, changed.size());
    }

    @Test
    public void lightningIsRefusedOutsideTheLightningArea() {
        ui().setFirstUserExperienceFlowPassed();
        app().getSettingsManager().getSettings(WSIAppLocationsSettings.class)
                .setHomeLocation(new WSILocation(40.41, -3.70, "Madrid", "Madrid, Spain", false));
        MasterActivity activity = start("OTHER_ALERT_TYPES_SETTINGS").get();
        SwitchCompat lightning = activity.findViewById(R.id.settings_lightning_alerts);

        lightning.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lightning.isChecked());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.settings_dialog_title_lightning_alerts_unavailable),
                shadowOf(dialog).getTitle().toString());

        app().getSettingsManager().getSettings(WSIAppLocationsSettings.class)
                .setHomeLocation(new WSILocation(40.71, -74.0, "New York", "New York, NY", false));
        lightning.setChecked(true);
        assertTrue(lightning.isChecked());
    }

    @Test
    public void backReturnsToThePreviousScreenWithItsResult() {
        ui().setFirstUserExperienceFlowPassed();
        MasterActivity activity = start("SETTINGS_OTHER").get();
        List<DestinationEndPoint> heard = new ArrayList<>();
        Navigator.OnNavigationListener listener = heard::add;
        activity.getNavigator().registerNavigationListener(listener);
        click(activity, R.id.settings_other_alert_types_row);

        Bundle result = new Bundle();
        result.putInt("screen_result", -1);
        activity.getNavigator().popBackStack(result);
        assertEquals(DestinationEndPoint.SETTINGS_OTHER, current(activity));
        assertEquals(-1, activity.getSupportFragmentManager().findFragmentById(R.id.master_content).getArguments().getInt("screen_result"));
        assertEquals("[OTHER_ALERT_TYPES_SETTINGS, SETTINGS_OTHER]", heard.toString());

        activity.onBackPressed();
        assertEquals(DestinationEndPoint.HOME, current(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
