package com.garrotor.advert.adattribution;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;

import com.garrotor.advert.AdHost;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.beacon.BeaconService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.Callable;

/**
 * The system around the support service in tests: it makes the service when the SDK binds it,
 * hands every started service its intent, and fires the alarms the SDK sets.
 */
final class SupportHost {
    final ServiceController<VerveSupportService> service = Robolectric.buildService(VerveSupportService.class);
    ServiceController<BeaconService> beaconService;

    /** The app turns the SDK on with the partner keyword; the system creates and binds the service. */
    void startSdk() throws Exception {
        shadowOf(AdHost.app()).setComponentNameAndServiceForBindService(
                new ComponentName(AdHost.app(), VerveSupportService.class), new AppStateBinder(service.get()));
        VerveAdSDK.initialize(AdHost.app(), AdHost.PARTNER, 1, null);
        service.create();
        runUntil(() -> true);
    }

    /** Runs the main thread and delivers the started services' intents until the condition holds. */
    void runUntil(Callable<Boolean> condition) throws Exception {
        AdHost.runUntil(() -> {
            Intent intent;
            while ((intent = shadowOf(AdHost.app()).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (name.equals(VerveSupportService.class.getName())) {
                    service.withIntent(intent).startCommand(0, 1);
                } else if (name.equals(GeofenceTransitionService.class.getName())) {
                    Robolectric.buildIntentService(GeofenceTransitionService.class, intent).create().handleIntent();
                } else if (name.equals(BeaconService.class.getName())) {
                    if (beaconService == null) {
                        beaconService = Robolectric.buildService(BeaconService.class).create();
                    }
                    beaconService.withIntent(intent).startCommand(0, 1);
                }
            }
            return condition.call();
        });
    }

    /** The alarm set for the action goes off: its broadcast reaches the SDK's receiver. */
    void fireAlarm(String action) throws Exception {
        ShadowAlarmManager alarms = shadowOf(AdHost.app().getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            PendingIntent operation = alarm.operation;
            Intent intent = operation != null ? shadowOf(operation).getSavedIntent() : null;
            if (intent != null && action.equals(intent.getAction())) {
                alarms.getScheduledAlarms().remove(alarm);
                new VerveSupportReceiver().onReceive(AdHost.app(), intent);
                runUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no alarm for " + action);
    }

    boolean hasAlarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(AdHost.app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            PendingIntent operation = alarm.operation;
            if (operation != null && action.equals(shadowOf(operation).getSavedIntent().getAction())) {
                return true;
            }
        }
        return false;
    }
}
