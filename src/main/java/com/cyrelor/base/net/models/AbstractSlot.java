/*
 * Base for layout slots that are described by a width, an aspect ratio and an overlay string, and
 * parcels those three fields. Subclasses add item handling and write their own data after these
 * fields.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class AbstractSlot implements Parcelable{

    public float width;

    public float ratio;

    public String overlay;

    public AbstractSlot(float width, float ratio, String overlay) {
        this.width = width;
        this.ratio = ratio;
        this.overlay = overlay;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractSlot)) return false;

        AbstractSlot that = (AbstractSlot) o;

        // Floats are compared with ==, so equality is exact; subclass items take no part.
        boolean isWidthEquals = width == that.width;
        boolean isRatioEquals = ratio == that.ratio;
        boolean isOverlayEquals = (overlay == null) ? that.overlay == null : overlay.equals(that.overlay);

        return isWidthEquals && isRatioEquals && isOverlayEquals;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.width);
        dest.writeFloat(this.ratio);
        dest.writeString(this.overlay);
    }

    /**
     * Reads in the same order writeToParcel writes; changing one order without the other corrupts
     * the parcel.
     */
    protected AbstractSlot(Parcel in) {
        this.width = in.readFloat();
        this.ratio = in.readFloat();
        this.overlay = in.readString();
    }

    public abstract AbstractSlot copy();
    public abstract void addItem(Item item);
    public abstract int itemCount();
}
