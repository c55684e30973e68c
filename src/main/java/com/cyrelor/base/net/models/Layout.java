/*
 * Holds a screen arrangement of slots for each orientation, as a plain slot list plus a
 * LayoutDetail per orientation, and carries it across Android parcels. The two-argument
 * constructor sets only the details and leaves both slot lists null. Equality compares all four
 * fields null-safely, delegating to List and LayoutDetail equals.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

@SuppressWarnings("unused")
public final class Layout implements Parcelable {
    /** A list of slots in portrait orientation */
    public List<Slot> portrait;
    /** A list of slots in landscape orientation */
    public List<Slot> landscape;
    /** Portrait layout details */
    public LayoutDetail portraitDetail;
    /** Landscape layout details */
    public LayoutDetail landscapeDetail;

    public Layout() {
    }

    public Layout(LayoutDetail portraitDetail, LayoutDetail landscapeDetail) {
        this.portraitDetail = portraitDetail;
        this.landscapeDetail = landscapeDetail;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        // instanceof is also false for null, so no separate null check is needed.
        if(!(obj instanceof Layout)) {
            return false;
        }

        boolean equal = true;
        Layout layout = (Layout)obj;
        equal &= portraitDetail == null ? layout.portraitDetail == null : portraitDetail.equals(layout.portraitDetail);
        equal &= portrait == null ? layout.portrait == null : portrait.equals(layout.portrait);
        equal &= landscapeDetail == null ? layout.landscapeDetail == null : landscapeDetail.equals(layout.landscapeDetail);
        equal &= landscape == null ? layout.landscape == null : landscape.equals(layout.landscape);
        return equal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order portrait, portraitDetail, landscape, landscapeDetail must match the read
        // order in the Parcel constructor; any mismatch would read one field's bytes as another's.
        dest.writeTypedList(this.portrait);
        // Nested details are written with flags 0, not with the caller's flags.
        dest.writeParcelable(this.portraitDetail, 0);
        dest.writeTypedList(this.landscape);
        dest.writeParcelable(this.landscapeDetail, 0);
    }

    protected Layout(Parcel in) {
        // A null list written by writeTypedList comes back as null here, not as an empty list.
        this.portrait = in.createTypedArrayList(Slot.CREATOR);
        this.portraitDetail = in.readParcelable(LayoutDetail.class.getClassLoader());
        this.landscape = in.createTypedArrayList(Slot.CREATOR);
        this.landscapeDetail = in.readParcelable(LayoutDetail.class.getClassLoader());
    }

    public static final Parcelable.Creator<Layout> CREATOR = new Parcelable.Creator<Layout>() {
        @Override
        public Layout createFromParcel(Parcel source) {
            return new Layout(source);
        }

        @Override
        public Layout[] newArray(int size) {
            return new Layout[size];
        }
    };
}
