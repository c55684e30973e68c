/*
 * A layout slot that holds exactly one Item, adding that item on top of the AbstractSlot parcel
 * data.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class Slot extends AbstractSlot {
    /**
     * Returned by itemCount, so each Slot reports a capacity of one item.
     */
    private static final int SINGLE_ITEM_SLOT = 1;
    public static final Parcelable.Creator<Slot> CREATOR = new Parcelable.Creator<Slot>() {
        @Override
        public Slot createFromParcel(Parcel source) {
            return new Slot(source);
        }

        @Override
        public Slot[] newArray(int size) {
            return new Slot[size];
        }
    };
    /** The item loaded into the slot */
    public Item item;

    public Slot(float width, float ratio, String overlay) {
        super(width, ratio, overlay);
    }

    protected Slot(Parcel in) {
        // super(in) must run first because writeToParcel writes the inherited fields before the
        // item.
        super(in);
        this.item = in.readParcelable(Item.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.item, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int itemCount() {
        return SINGLE_ITEM_SLOT;
    }

    @Override
    public AbstractSlot copy() {
        // The copy keeps width, ratio and overlay but not the item, which gives an empty slot of
        // the same shape.
        return new Slot(width, ratio, overlay);
    }

    @Override
    public void addItem(Item i) {
        // Replaces any item already held instead of adding a second one.
        item = i;
    }
}
