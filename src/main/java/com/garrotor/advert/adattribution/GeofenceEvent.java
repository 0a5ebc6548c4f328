package com.garrotor.advert.adattribution;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.Locale;

/**
 * An attribution event as it is stored and posted to the events endpoint.
 */
public class GeofenceEvent {
    public enum EventType {
        ENABLE, DISABLE, START, END, ENTER, EXIT, NOT_SUPPORTED, DIAGLOC;

        /**
         * The local broadcast sent in diagnostic mode, e.g. "com.example.app.GEOFENCE_ENTER".
         */
        public String getBroadcastAction(Context context) {
            return context.getPackageName() + ".GEOFENCE_" + name();
        }
    }

    final EventType type;
    final Date date;
    final MonitoredType monitoredType;
    final String id;
    final Double latitude;
    final Double longitude;

    public GeofenceEvent(EventType type, Date date, MonitoredType monitoredType, String id) {
        this(type, date, monitoredType, id, null, null);
    }

    public GeofenceEvent(EventType type, Date date, double latitude, double longitude) {
        this(type, date, null, null, latitude, longitude);
    }

    GeofenceEvent(EventType type, Date date, MonitoredType monitoredType, String id, Double latitude, Double longitude) {
        this.type = type;
        this.date = date;
        this.monitoredType = monitoredType;
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("event", type.name().toLowerCase(Locale.ROOT));
        json.put("timestamp", date.getTime());
        json.putOpt("type", monitoredType != null ? monitoredType.name().toLowerCase(Locale.ROOT) : null);
        json.putOpt("id", id);
        json.putOpt("latitude", latitude);
        json.putOpt("longitude", longitude);
        return json;
    }
}
