package com.belronor.android.framework.app.settings.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place the user keeps: its point, its names, and whether it is the device's own (GPS) place.
 */
public class WSILocation implements Parcelable {
    private final double latitude;
    private final double longitude;
    private final String shortDescription;
    private final String longDescription;
    private final boolean gps;

    public WSILocation(double latitude, double longitude, String shortDescription, String longDescription, boolean gps) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.gps = gps;
    }

    protected WSILocation(Parcel in) {
        this(in.readDouble(), in.readDouble(), in.readString(), in.readString(), in.readInt() == 1);
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public boolean isGPSLocation() {
        return gps;
    }

    public LatLng getGeoPoint() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(shortDescription);
        dest.writeString(longDescription);
        dest.writeInt(gps ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WSILocation> CREATOR = new Creator<WSILocation>() {
        @Override
        public WSILocation createFromParcel(Parcel in) {
            return new WSILocation(in);
        }

        @Override
        public WSILocation[] newArray(int size) {
            return new WSILocation[size];
        }
    };
}
