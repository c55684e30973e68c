/*
 * Describes the slot arrangement for one orientation of a Layout: the slots to show, a template
 * slot, overlay names and carousel settings. It moves them through Android parcels in one fixed
 * field order. Equality checks slots, overlay, lastOverlay and carousel; defaultSlot is parcelled
 * but takes no part in equals.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

@SuppressWarnings("unused")
public class LayoutDetail implements Parcelable {
    /** A list of slots to display */
    public List<Slot> slots;
    /** Template slot definition */
    public Slot defaultSlot;
    /** Overlay of the layout */
    public String overlay;
    /** Overlay of the last part of the layout */
    public String lastOverlay;
    /** Carousel settings of the layout */
    public Carousel carousel;

    public LayoutDetail() {
    }

    /**
     * Leaves defaultSlot, lastOverlay and carousel null.
     */
    public LayoutDetail(List<Slot> slots, String overlay) {
        this.slots = slots;
        this.overlay = overlay;
    }

    /**
     * Reads in the same order that writeToParcel writes. Slot and Carousel are loaded with their
     * own class loaders because readParcelable needs one to locate each CREATOR.
     */
    protected LayoutDetail(Parcel in) {
        this.slots = in.createTypedArrayList(Slot.CREATOR);
        this.defaultSlot = in.readParcelable(Slot.class.getClassLoader());
        this.overlay = in.readString();
        this.lastOverlay = in.readString();
        this.carousel = in.readParcelable(Carousel.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.slots);
        // Unlike Layout, this hands the caller's flags on to the nested parcelables.
        dest.writeParcelable(this.defaultSlot, flags);
        dest.writeString(this.overlay);
        dest.writeString(this.lastOverlay);
        dest.writeParcelable(this.carousel, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }

        if(!(obj instanceof LayoutDetail)) {
            return false;
        }

        boolean equal = true;
        LayoutDetail detail = (LayoutDetail)obj;
        // Each field is compared null-safely: two nulls match, while a null and a value do not.
        equal &= slots == null ? detail.slots == null : slots.equals(detail.slots);
        equal &= overlay == null ? detail.overlay == null : overlay.equals(detail.overlay);
        equal &= lastOverlay == null ? detail.lastOverlay == null : lastOverlay.equals(detail.lastOverlay);
        equal &= carousel == null ? detail.carousel == null : carousel.equals(detail.carousel);
        return equal;
    }

    public static final Parcelable.Creator<LayoutDetail> CREATOR = new Parcelable.Creator<LayoutDetail>() {
        @Override
        public LayoutDetail createFromParcel(Parcel source) {
            return new LayoutDetail(source);
        }

        @Override
        public LayoutDetail[] newArray(int size) {
            return new LayoutDetail[size];
        }
    };
}
