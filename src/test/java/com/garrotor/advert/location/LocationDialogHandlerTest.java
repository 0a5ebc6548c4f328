package com.garrotor.advert.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.LocationManager;
import android.provider.Settings;

import com.garrotor.advert.AdHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationDialogHandlerTest {

    @Test
    public void locationOffShowsTheSettingsResolutionOnce() throws Exception {
        AdHost.installPlayServices();
        shadowOf(AdHost.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(AdHost.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<LocationDialogHandler.LocationDialogResult> results = new ArrayList<>();

        LocationDialogHandler handler = new LocationDialogHandler();
        handler.showLocationDialog(activity, results::add);
        AdHost.runUntil(() -> !results.isEmpty());

        assertEquals(LocationDialogHandler.LocationDialogResult.SETTINGS_REQUEST_MADE, results.get(0));
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shown.intent.getAction());
        assertEquals(909090, shown.requestCode);

        handler.showLocationDialog(activity, results::add);
        AdHost.runUntil(() -> true);
        assertTrue(shadowOf(activity).getNextStartedActivityForResult() == null);
    }

    @Test
    public void withoutPlayServicesTheRequestFails() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<LocationDialogHandler.LocationDialogResult> results = new ArrayList<>();
        new LocationDialogHandler().showLocationDialog(activity, results::add);
        AdHost.runUntil(() -> !results.isEmpty());
        assertEquals(LocationDialogHandler.LocationDialogResult.SETTINGS_ERROR, results.get(0));
    }
}
