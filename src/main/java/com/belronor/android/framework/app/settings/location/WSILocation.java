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

    /** The full name; with the country when asked (it is part of the name kept here). */
    public String getLongDescription(boolean withCountry) {
        return longDescription;
    }

    public boolean isGPSLocation() {
        return gps;
    }

    public LatLng getGeoPoint() {
        return new LatLng(latitude, longitude);
    }

    /** The same place: the same point. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WSILocation)) return false;
        WSILocation that = (WSILocation) o;
        return Double.compare(latitude, that.latitude) == 0 && Double.compare(longitude, that.longitude) == 0 && gps == that.gps;
    }

    @Override
    public int hashCode() {
        return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
    }

    @Override
    public String toString() {
        return shortDescription + " (" + latitude + ", " + longitude + ")";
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
