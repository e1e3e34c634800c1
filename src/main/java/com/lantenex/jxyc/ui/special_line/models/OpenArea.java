/*
 * Holds an ordered list of AMap LatLng coordinates and makes it Parcelable so it can travel in
 * Intents or Bundles. writeToParcel writes one typed list and the Parcel constructor reads it
 * back, so the two must stay in matching order.
 */
package com.lantenex.jxyc.ui.special_line.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;

public class OpenArea implements Parcelable {

    private ArrayList<LatLng> points = new ArrayList<>();

    public OpenArea() {

    }

    protected OpenArea(Parcel in) {
        // If points was set to null, writeTypedList writes a null marker and this returns null
        // instead of an empty list.
        points = in.createTypedArrayList(LatLng.CREATOR);
    }

    public static final Creator<OpenArea> CREATOR = new Creator<OpenArea>() {
        @Override
        public OpenArea createFromParcel(Parcel in) {
            return new OpenArea(in);
        }

        @Override
        public OpenArea[] newArray(int size) {
            return new OpenArea[size];
        }
    };

    public void setPoints(ArrayList<LatLng> points) {
        this.points = points;
    }

    public ArrayList<LatLng> getPoints() {
        return points;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(points);
    }
}
