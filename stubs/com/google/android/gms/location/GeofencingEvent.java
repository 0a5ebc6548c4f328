// Stand-in for Google Play Services' GeofencingEvent, which no registry here serves: reads the
// transition, the geofence ids and the location from the extras that the geofencing stand-in in
// LocationServices puts on the PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return intent == null || !intent.hasExtra(LocationServices.EXTRA_TRANSITION);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(LocationServices.EXTRA_TRANSITION, -1);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        String[] ids = intent.getStringArrayExtra(LocationServices.EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            for (final String id : ids) {
                geofences.add(() -> id);
            }
        }
        return geofences;
    }

    public Location getTriggeringLocation() {
        return intent.getParcelableExtra(LocationServices.EXTRA_LOCATION);
    }
}
