package com.belronor.android.framework.radar;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of one radar site as its status server reports it.
 */
public class RadarStatus {
    public LatLng center;
    public String site;
    public String status;
    public String lastUpdatedStr;
    public int rangeKm;
    public String tesseraId;

    /** A status saved with saveToString, or null when the text is not one. */
    public static RadarStatus createFrom(String saved) {
        try {
            JSONObject json = new JSONObject(saved);
            RadarStatus status = new RadarStatus();
            if (json.has("lat")) {
                status.center = new LatLng(json.getDouble("lat"), json.getDouble("lng"));
            }
            status.site = json.getString("site");
            status.status = json.getString("status");
            status.lastUpdatedStr = json.getString("lastUpdated");
            status.rangeKm = json.getInt("range");
            status.tesseraId = json.getString("layerId");
            return status;
        } catch (JSONException e) {
            return null;
        }
    }

    public String saveToString() {
        try {
            JSONObject json = new JSONObject().put("site", site).put("status", status).put("lastUpdated", lastUpdatedStr)
                    .put("range", rangeKm).put("layerId", tesseraId);
            if (center != null) {
                json.put("lat", center.latitude).put("lng", center.longitude);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RadarStatus && saveToString().equals(((RadarStatus) o).saveToString());
    }

    @Override
    public int hashCode() {
        return saveToString().hashCode();
    }
}
