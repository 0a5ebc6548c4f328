package com.garrotor.advert.adattribution;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.garrotor.advert.internal.Logger;

import java.util.List;

/**
 * Target of the geofencing PendingIntent: turns each geofence transition into ENTER/EXIT events.
 */
public class GeofenceTransitionService extends IntentService {

    public GeofenceTransitionService() {
        super("GeofenceTransitionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            Logger.logDebug("GeofenceTransitionService - no geofence event");
            return;
        }
        int transition = event.getGeofenceTransition();
        GeofenceEvent.EventType type;
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            type = GeofenceEvent.EventType.ENTER;
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            type = GeofenceEvent.EventType.EXIT;
        } else {
            return;
        }
        List<Geofence> geofences = event.getTriggeringGeofences();
        String[] ids = new String[geofences.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = geofences.get(i).getRequestId();
        }
        Location location = event.getTriggeringLocation();
        SupportServiceUtils.dispatchGeofenceEvent(this, type, MonitoredType.REGION, ids, location);
    }
}
