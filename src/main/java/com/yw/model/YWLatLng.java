/*
 * Carries a map point and an optional place name between Android components by flattening it into
 * a Parcel and rebuilding it through CREATOR.
 */
package com.yw.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point on the map, with the name of the place where one is known (an address search result).
 */
public class YWLatLng implements Parcelable {
    public double latitude;
    public double longitude;
    public String name;

    public YWLatLng() {
    }

    public YWLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: latitude, longitude, then
     * name. Changing one order without the other mixes up the values.
     */
    protected YWLatLng(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        // Zero, since the object holds no file descriptors.
        return 0;
    }

    public static final Creator<YWLatLng> CREATOR = new Creator<YWLatLng>() {
        @Override
        public YWLatLng createFromParcel(Parcel in) {
            return new YWLatLng(in);
        }

        @Override
        public YWLatLng[] newArray(int size) {
            return new YWLatLng[size];
        }
    };
}
