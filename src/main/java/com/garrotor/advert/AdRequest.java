package com.garrotor.advert;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.garrotor.advert.internal.BaseRequest;
import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.location.LocationProxy;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * A request for an ad: its category, size and the user's tracking choice, with the device's ids
 * and location. The ad server's endpoint is the "Admin" preference Admin_AdServerEndpoint where set.
 */
public class AdRequest extends BaseRequest {

    private static final String DEFAULT_ENDPOINT = "https://ads.adsdk.example/ad";

    private Category category;
    private boolean limitUserTracking;
    private Size size;
    private Location location;
    public boolean isLocationOverridden = false;

    public AdRequest() {
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setLimitUserTrackingEnabled(boolean limitUserTracking) {
        this.limitUserTracking = limitUserTracking;
    }

    void setSize(Size size) {
        this.size = size;
    }

    /** The location the request was sent with; null before it was sent or without one. */
    public Location getLocation() {
        return location;
    }

    public HttpURLConnection openConnection(String appId, String placementId, ConnectionHelper.ConnectionParams params, Context context) throws IOException {
        location = LocationProxy.getLocation(context);
        Uri.Builder url = identify(endpoint(context).buildUpon(), context)
                .appendQueryParameter("appid", appId)
                .appendQueryParameter("placement", placementId)
                .appendQueryParameter("lut", limitUserTracking ? "1" : "0");
        if (category != null) {
            url.appendQueryParameter("category", category.getValue());
        }
        if (size != null) {
            url.appendQueryParameter("w", String.valueOf(size.getWidth()))
                    .appendQueryParameter("h", String.valueOf(size.getHeight()));
        }
        if (location != null) {
            url.appendQueryParameter("lat", String.valueOf(location.getLatitude()))
                    .appendQueryParameter("lon", String.valueOf(location.getLongitude()));
        }
        return ConnectionHelper.createGetConnection(url.toString(), params);
    }

    private static Uri endpoint(Context context) {
        return Uri.parse(context.getSharedPreferences("Admin", Context.MODE_PRIVATE).getString("Admin_AdServerEndpoint", DEFAULT_ENDPOINT));
    }

    /** The tracking beacons' endpoint: /beacon on the ad server's host. */
    static String beaconEndpoint(Context context) {
        return endpoint(context).buildUpon().path("/beacon").clearQuery().build().toString();
    }

    /** A tracking beacon: the token sent to the endpoint with the device's ids. */
    public HttpURLConnection createConnection(String endpoint, String token, ConnectionHelper.ConnectionParams params, Context context) throws IOException {
        Uri.Builder url = identify(Uri.parse(endpoint).buildUpon(), context).appendQueryParameter("t", token);
        return ConnectionHelper.createGetConnection(url.toString(), params);
    }

    private Uri.Builder identify(Uri.Builder url, Context context) {
        return url.appendQueryParameter("ui", getUi())
                .appendQueryParameter("uis", getUis())
                .appendQueryParameter("appver", getAppVersion(context))
                .appendQueryParameter("hwmdl", getDeviceInfo(context));
    }
}
