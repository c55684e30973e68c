/*
 * Parcelable wrapper around a list of string-to-string maps, built from a whole list or from a
 * single map, with equality on the list.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageMapList implements Parcelable {
    public List<Map<String,String>> images;

    public ImageMapList() {}

    public ImageMapList(List<Map<String, String>> images) {
        // Stores the caller's list itself, so later changes to it show here.
        this.images = images;
    }

    public ImageMapList(Map<String, String> imageMap) {
        this.images = new ArrayList<Map<String, String>>();
        this.images.add(imageMap);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageMapList)) return false;

        ImageMapList that = (ImageMapList) o;

        // Equal when both lists are null, or when they hold equal maps in the same order.
        return (this.images == null) ? that.images == null : this.images.equals(that.images);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.images);
    }

    protected ImageMapList(Parcel in) {
        // A fresh ArrayList is created here, so the list comes back from a parcel as an ArrayList
        // whatever type was written.
        this.images = new ArrayList<Map<String, String>>();
        in.readList(this.images, List.class.getClassLoader());
    }

    public static final Creator<ImageMapList> CREATOR = new Creator<ImageMapList>() {
        public ImageMapList createFromParcel(Parcel source) {
            return new ImageMapList(source);
        }

        public ImageMapList[] newArray(int size) {
            return new ImageMapList[size];
        }
    };
}
