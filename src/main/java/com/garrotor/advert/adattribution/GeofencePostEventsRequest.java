/*
 * Builds the HTTP POST that sends a geofence event payload, and carries that payload across
 * process boundaries as a Parcelable. Callers first set the payload with setPayload, which also
 * stamps the request's UID through DeviceIdUtils. They then call openPostConnection, which puts
 * app and device identifiers in the query string and writes the payload as a UTF-8 JSON body.
 * Parcelling writes the base request fields and then the payload, and the Parcel constructor reads
 * them back in the same order.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.internal.BaseRequest;
import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.DeviceIdUtils;
import com.garrotor.advert.internal.Logger;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

class GeofencePostEventsRequest extends BaseRequest {

    public GeofencePostEventsRequest() {
    }

    /**
     * Reads the base fields through super first, matching writeToParcel, so the payload string is
     * the next value in the parcel.
     */
    protected GeofencePostEventsRequest(Parcel in) {
        super(in);
        this.payload = in.readString();
    }

    public void setPayload(Context context, String payload) {
        new DeviceIdUtils().setRequestUID(this, context);
        this.payload = payload;
    }

    private String payload;

    public HttpURLConnection openPostConnection(String baseUrl, ConnectionHelper.ConnectionParams params, Context context) throws Throwable {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        Logger.logDebug("Creating a geofence request with base url:" + baseUrl);

        builder.appendQueryParameter("ui", getUi());
        builder.appendQueryParameter("uis", getUis());
        builder.appendQueryParameter("appid", context.getPackageName());
        builder.appendQueryParameter("appver", getAppVersion(context));

        builder.appendQueryParameter("hwmdl", getDeviceInfo(context));
        HttpURLConnection connection = ConnectionHelper.createPostConnection(builder.toString(), params);

        // Headers and method are set before getOutputStream because HttpURLConnection rejects
        // request-property changes once the connection is made.
        connection.addRequestProperty("Accept", "application/json");
        connection.addRequestProperty("Content-Type", "application/json;charset=UTF-8");
        connection.setRequestMethod("POST");

        // The connection is returned with the body already written and the writer closed, so the
        // caller only reads the response from it.
        OutputStream os = connection.getOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");

        writer.write(payload);
        writer.flush();
        writer.close();

        return connection;
    }

    public static final Parcelable.Creator<GeofencePostEventsRequest> CREATOR = new Parcelable.Creator<GeofencePostEventsRequest>() {
        @Override
        public GeofencePostEventsRequest createFromParcel(Parcel parcel) {
            return new GeofencePostEventsRequest(parcel);
        }

        @Override
        public GeofencePostEventsRequest[] newArray(int i) {
            return new GeofencePostEventsRequest[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(payload);
    }
}
