// Stand-in for Google Play Services' LocationServices, which no registry here serves. The fused
// provider and geofencing hand on to the framework's LocationManager: locations come from its
// enabled providers, and geofences are checked against each of them, sending the geofencing
// PendingIntent with the transition, the geofence ids and the location (the extras Play Services
// uses). The settings check passes when a location provider is enabled.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    private LocationServices() {
    }

    private static LocationManager framework(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static final class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        public Location getLastLocation(GoogleApiClient client) {
            Location best = null;
            for (String provider : framework(client).getProviders(true)) {
                Location last = framework(client).getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            }
            return best;
        }

        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            listeners.put(listener, forward);
            for (String provider : framework(client).getProviders(true)) {
                framework(client).requestLocationUpdates(provider, request.getInterval(), 0, forward, Looper.getMainLooper());
            }
            return new PendingResult<>(new Status(0));
        }

        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = listeners.remove(listener);
            if (forward != null) {
                framework(client).removeUpdates(forward);
            }
            return new PendingResult<>(new Status(0));
        }
    }

    public static final class GeofencingApi {
        private final Map<String, Geofence.CircularGeofence> geofences = new LinkedHashMap<>();
        private final Map<String, Boolean> inside = new HashMap<>();
        private PendingIntent target;
        private android.location.LocationListener monitor;

        public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
            for (Geofence geofence : request.getGeofences()) {
                geofences.put(geofence.getRequestId(), (Geofence.CircularGeofence) geofence);
            }
            target = pendingIntent;
            monitor(client);
            return new PendingResult<>(new Status(GeofenceStatusCodes.SUCCESS));
        }

        public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> ids) {
            for (String id : ids) {
                geofences.remove(id);
                inside.remove(id);
            }
            return new PendingResult<>(new Status(GeofenceStatusCodes.SUCCESS));
        }

        public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
            geofences.clear();
            inside.clear();
            if (monitor != null) {
                framework(client).removeUpdates(monitor);
                monitor = null;
            }
            return new PendingResult<>(new Status(GeofenceStatusCodes.SUCCESS));
        }

        private void monitor(final GoogleApiClient client) {
            if (monitor != null) {
                return;
            }
            final Context context = client.getContext();
            monitor = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    check(context, location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            for (String provider : framework(client).getProviders(true)) {
                framework(client).requestLocationUpdates(provider, 0, 0, monitor, Looper.getMainLooper());
            }
        }

        private void check(Context context, Location location) {
            for (int transition : new int[] {Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_EXIT}) {
                ArrayList<String> ids = new ArrayList<>();
                for (Geofence.CircularGeofence geofence : geofences.values()) {
                    float[] distance = new float[1];
                    Location.distanceBetween(geofence.latitude, geofence.longitude, location.getLatitude(), location.getLongitude(), distance);
                    boolean in = distance[0] <= geofence.radius;
                    Boolean was = inside.get(geofence.requestId);
                    if ((was == null || was != in) && (in == (transition == Geofence.GEOFENCE_TRANSITION_ENTER))) {
                        inside.put(geofence.requestId, in);
                        if ((geofence.transitions & transition) != 0) {
                            ids.add(geofence.requestId);
                        }
                    }
                }
                if (!ids.isEmpty() && target != null) {
                    Intent fill = new Intent();
                    fill.putExtra(EXTRA_TRANSITION, transition);
                    fill.putExtra(EXTRA_GEOFENCE_IDS, ids.toArray(new String[0]));
                    fill.putExtra(EXTRA_LOCATION, location);
                    try {
                        target.send(context, 0, fill);
                    } catch (PendingIntent.CanceledException e) {
                        target = null;
                    }
                }
            }
        }
    }

    public static final class SettingsApi {
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            LocationManager manager = framework(client);
            boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return new PendingResult<>(new LocationSettingsResult(new Status(
                    enabled ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED)));
        }
    }
}
