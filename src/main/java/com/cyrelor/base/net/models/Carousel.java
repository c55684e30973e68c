/*
 * Parcelable holder of a carousel's item count, default slot and overlay. CarouselSlot combines
 * the default slot's width and ratio with this overlay.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Carousel implements Parcelable{

    public int numberOfItems;
    public Slot defaultSlot;
    public String overlay;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.numberOfItems);
        // The Parcel constructor reads defaultSlot back with Slot's class loader between the int
        // and the string, so both sides must keep this field order.
        dest.writeParcelable(this.defaultSlot, flags);
        dest.writeString(this.overlay);
    }

    protected Carousel(Parcel in) {
        this.numberOfItems = in.readInt();
        this.defaultSlot = in.readParcelable(Slot.class.getClassLoader());
        this.overlay = in.readString();
    }

    public static final Creator<Carousel> CREATOR = new Creator<Carousel>() {
        public Carousel createFromParcel(Parcel source) {
            return new Carousel(source);
        }

        public Carousel[] newArray(int size) {
            return new Carousel[size];
        }
    };
}
