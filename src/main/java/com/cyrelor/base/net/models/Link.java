/*
 * An Item that also carries a list of target URLs and adds that list to Item's parcel layout and
 * equality. The URL list always follows every Item field in the parcel, so the read and write
 * sides stay aligned.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

@SuppressWarnings("unused")
public class Link extends Item {
    /** The target urls */
    public List<String> urls;

    public Link() {

    }

    @Override
    public String toString() {
        return id + " urls = " + urls;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        // Requires a Link, so Link.equals returns false for a plain Item even when every Item
        // field matches.
        if(!(obj instanceof Link)) {
            return false;
        }

        boolean equal = true;
        Link link = (Link)obj;
        equal &= urls == null ? link.urls == null : urls.equals(link.urls);
        equal &= super.equals(obj);
        return equal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after super so that Link(Parcel) can read it after super(in).
        dest.writeStringList(this.urls);
    }

    protected Link(Parcel in) {
        super(in);
        this.urls = in.createStringArrayList();
    }

    public static final Parcelable.Creator<Link> CREATOR = new Parcelable.Creator<Link>() {
        @Override
        public Link createFromParcel(Parcel source) {
            return new Link(source);
        }

        @Override
        public Link[] newArray(int size) {
            return new Link[size];
        }
    };
}
