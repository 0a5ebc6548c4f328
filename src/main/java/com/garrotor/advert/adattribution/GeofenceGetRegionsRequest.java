package com.garrotor.advert.adattribution;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.garrotor.advert.internal.BaseRequest;
import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.DeviceIdUtils;
import com.garrotor.advert.internal.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Asks the location server for the waypoints around a location.
 */
class GeofenceGetRegionsRequest extends BaseRequest {
    private Location location;

    public void setLocation(Context context, Location location) {
        new DeviceIdUtils().setRequestUID(this, context);
        this.location = location;
    }

    public HttpURLConnection openConnection(String baseUrl, Context context) throws IOException {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        Logger.logDebug("Creating a waypoints request with base url:" + baseUrl);

        builder.appendQueryParameter("ui", getUi());
        builder.appendQueryParameter("uis", getUis());
        builder.appendQueryParameter("appid", context.getPackageName());
        builder.appendQueryParameter("appver", getAppVersion(context));
        builder.appendQueryParameter("hwmdl", getDeviceInfo(context));
        if (location != null) {
            builder.appendQueryParameter("lat", String.valueOf(location.getLatitude()));
            builder.appendQueryParameter("lon", String.valueOf(location.getLongitude()));
        }
        HttpURLConnection connection = ConnectionHelper.createGetConnection(builder.toString());
        connection.addRequestProperty("Accept", "application/json");
        return connection;
    }
}
