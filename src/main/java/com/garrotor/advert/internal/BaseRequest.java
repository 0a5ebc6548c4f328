package com.garrotor.advert.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What every request to the SDK's servers carries: the device's user id (ui) and its source (uis:
 * "g" the advertising id, "gr" the same with limited tracking, "v" the SDK's own id), the app's
 * version and the device model.
 */
public class BaseRequest implements Parcelable {

    private String ui;
    private String uis;

    public BaseRequest() {
    }

    protected BaseRequest(Parcel in) {
        ui = in.readString();
        uis = in.readString();
    }

    public String getUi() {
        return ui;
    }

    public void setUi(String ui) {
        this.ui = ui;
    }

    public String getUis() {
        return uis;
    }

    public void setUis(String uis) {
        this.uis = uis;
    }

    public String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getDeviceInfo(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ui);
        dest.writeString(uis);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BaseRequest> CREATOR = new Creator<BaseRequest>() {
        @Override
        public BaseRequest createFromParcel(Parcel in) {
            return new BaseRequest(in);
        }

        @Override
        public BaseRequest[] newArray(int size) {
            return new BaseRequest[size];
        }
    };
}
