package com.belronor.android.weather.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.settings.location.WSIAppLocationsSettings;
import com.belronor.android.framework.app.settings.location.WSILocation;
import com.belronor.android.framework.app.settings.ui.WSIAppUiSettings;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.adapter.locationsettings.LocationAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationScreensTest {

    private static final WSILocation PARIS = new WSILocation(48.86, 2.35, "Paris", "Paris", false);
    private static final WSILocation OSLO = new WSILocation(59.91, 10.75, "Home town", "Oslo", false);
    private static final WSILocation ROME = new WSILocation(41.90, 12.50, "Rome", "Rome", false);

    private WSIAppLocationsSettings locations;

    @Before
    public void setUp() {
        WSIApp app = (WSIApp) RuntimeEnvironment.getApplication();
        app.getSettingsManager().getSettings(WSIAppUiSettings.class).setFirstUserExperienceFlowPassed();
        locations = app.getSettingsManager().getSettings(WSIAppLocationsSettings.class);
        locations.addStationaryLocation(PARIS);
        locations.addStationaryLocation(OSLO);
        locations.addStationaryLocation(ROME);
        locations.setHomeLocation(OSLO);
    }

    private static MasterActivity open(String screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MasterActivity.class).putExtra(MasterActivity.EXTRA_SCREEN, screen);
        return Robolectric.buildActivity(MasterActivity.class, intent).setup().get();
    }

    private static DestinationEndPoint current(MasterActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getNavigator().getCurrentDestination();
    }

    private static RecyclerView list(MasterActivity activity) {
        RecyclerView list = activity.findViewById(R.id.locations_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static String rowText(MasterActivity activity, int position) {
        View row = list(activity).findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.location_item_alias)).getText().toString();
    }

    /** A finger taps the row, as the screen's gesture detector sees it. */
    private static void tapRow(MasterActivity activity, int position) {
        View desc = list(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.location_item_desc);
        long now = SystemClock.uptimeMillis();
        desc.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        desc.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A finger long-presses the row and drags it down to the other row, as the touch helper sees it. */
    private static void drag(MasterActivity activity, int from, int to) {
        View row = list(activity).findViewHolderForAdapterPosition(from).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        float end = y + (to - from + 0.5f) * row.getHeight();
        long now = SystemClock.uptimeMillis();
        list(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        for (; y < end; y += 8) {
            list(activity).dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list(activity).dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, end, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private static void click(MasterActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle().toString() : null;
    }

    @Test
    public void tappingAPlaceMakesItCurrentAndReturns() {
        MasterActivity activity = open("LOCATIONS");
        assertEquals(activity.getString(R.string.locations_current_location_item), rowText(activity, 0));
        assertEquals("Paris", rowText(activity, 1));
        assertEquals("Home town", rowText(activity, 2));

        tapRow(activity, 3);
        assertEquals(ROME, locations.getCurrentLocation());
        assertEquals(DestinationEndPoint.HOME, current(activity));
    }

    @Test
    public void theCurrentLocationRowAsksForPermissionAndGps() {
        MasterActivity activity = open("LOCATIONS");
        tapRow(activity, 0);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(activity.getString(R.string.android_permission_dialog_location_title), dialogTitle());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tapRow(activity, 0);
        assertEquals(activity.getString(R.string.location_services_disabled_title), dialogTitle());

        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tapRow(activity, 0);
        assertTrue(locations.isGPSLocationSetAsCurrent());
        assertEquals(DestinationEndPoint.HOME, current(activity));
    }

    @Test
    public void editModeReordersAndDeletesButNotTheHome() {
        MasterActivity activity = open("LOCATIONS");
        click(activity, R.id.locations_edit);
        assertEquals(activity.getString(R.string.locations_edit_title), ((TextView) activity.findViewById(R.id.locations_title)).getText().toString());
        assertEquals("Paris", rowText(activity, 0));

        // a drag of Rome to the top, as the drag helper reports it
        LocationAdapter adapter = (LocationAdapter) list(activity).getAdapter();
        adapter.onLocationMove(2, 1);
        adapter.onLocationMove(1, 0);
        adapter.onLocationMoved(0);
        assertEquals("[Rome (41.9, 12.5), Paris (48.86, 2.35), Home town (59.91, 10.75)]", locations.getStationaryLocations().toString());

        View homeRow = list(activity).findViewHolderForAdapterPosition(2).itemView;
        homeRow.findViewById(R.id.location_screen_delete_switcher).performClick();
        homeRow.findViewById(R.id.location_screen_delete_location_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.locations_unable_to_delete_title), dialogTitle());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Home town"));
        assertEquals(3, locations.getStationaryLocations().size());

        list(activity).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.location_screen_delete_location_btn).performClick();
        assertEquals("[Rome (41.9, 12.5), Home town (59.91, 10.75)]", locations.getStationaryLocations().toString());

        activity.onBackPressed();
        assertEquals(DestinationEndPoint.LOCATIONS, current(activity));
        assertEquals(activity.getString(R.string.locations_title), ((TextView) activity.findViewById(R.id.locations_title)).getText().toString());
    }

    @Test
    public void aDragSavesTheDroppedOrderAlsoAfterTheNicknameScreen() {
        MasterActivity activity = open("LOCATIONS");
        click(activity, R.id.locations_edit);
        drag(activity, 0, 2);
        assertEquals("[Home town (59.91, 10.75), Rome (41.9, 12.5), Paris (48.86, 2.35)]", locations.getStationaryLocations().toString());

        tapRow(activity, 2);
        assertEquals(DestinationEndPoint.LOCATION_NICKNAME, current(activity));
        activity.onBackPressed();
        assertEquals(DestinationEndPoint.LOCATIONS, current(activity));
        drag(activity, 0, 2);
        assertEquals("[Rome (41.9, 12.5), Paris (48.86, 2.35), Home town (59.91, 10.75)]", locations.getStationaryLocations().toString());
    }

    @Test
    public void addOpensTheSearchScreenAndTheFooterTheOtherSettings() {
        MasterActivity activity = open("LOCATIONS");
        click(activity, R.id.locations_add);
        assertEquals(DestinationEndPoint.LOCATION_SEARCH, current(activity));
        ((EditText) activity.findViewById(R.id.location_search_name)).setText("Lisbon");
        ((EditText) activity.findViewById(R.id.location_search_latitude)).setText("91");
        ((EditText) activity.findViewById(R.id.location_search_longitude)).setText("-9.14");
        click(activity, R.id.location_search_add);
        assertEquals(DestinationEndPoint.LOCATION_SEARCH, current(activity));
        ((EditText) activity.findViewById(R.id.location_search_latitude)).setText("38.72");
        click(activity, R.id.location_search_add);
        assertEquals(DestinationEndPoint.LOCATIONS, current(activity));
        assertEquals("Lisbon", rowText(activity, 4));

        list(activity).findViewHolderForAdapterPosition(5).itemView.performClick();
        assertEquals(DestinationEndPoint.SETTINGS_OTHER, current(activity));
    }

    @Test
    public void theAlertLocationIsTakenAtOnceOrAfterItsNickname() {
        MasterActivity activity = open("SETTINGS_OTHER");
        click(activity, R.id.weather_notification_location_title);
        assertEquals(DestinationEndPoint.ALERT_LOCATION, current(activity));
        assertEquals(activity.getString(R.string.alert_current_location_item), rowText(activity, 0));

        tapRow(activity, 1);
        assertEquals(DestinationEndPoint.LOCATION_NICKNAME, current(activity));
        EditText nickname = activity.findViewById(R.id.location_nickname_edit);
        assertEquals("Paris", nickname.getText().toString());
        nickname.setText("Office");
        click(activity, R.id.location_nickname_view_done);
        assertEquals(DestinationEndPoint.SETTINGS_OTHER, current(activity));
        assertEquals("Office", locations.getHomeLocation().getShortDescription());
        assertEquals("Office", locations.getStationaryLocations().get(0).getShortDescription());
        List<WSILocation> alertPlaces = locations.getOtherAlertLocations();
        assertEquals(1, alertPlaces.size());

        click(activity, R.id.weather_notification_location_title);
        tapRow(activity, 2);
        assertEquals(OSLO, locations.getHomeLocation());
        assertEquals(DestinationEndPoint.SETTINGS_OTHER, current(activity));

        click(activity, R.id.weather_notification_location_title);
        tapRow(activity, 0);
        assertNull(locations.getHomeLocation());
        assertTrue(locations.isGPSLocationSetAsHome());
        assertFalse(DestinationEndPoint.ALERT_LOCATION == current(activity));
        assertEquals(activity.getString(R.string.searching), ((TextView) activity.findViewById(R.id.weather_notification_location_title)).getText().toString());
    }
}
