/*
 * Holds geographic inclusion and exclusion lists for a Work and carries them through Android
 * parcels. Work.availability gives includedGeos priority: a non-empty included list decides alone,
 * and excludedGeos is consulted only when the included list is null or empty.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

@SuppressWarnings("unused")
public class Restrictions implements Parcelable {
    /** Optional list of geographies to which this Work will be exclusively available */
    public List<String> includedGeos;
    /** Optional list of geographies to which this Work will NOT be available */
    public List<String> excludedGeos;

    public Restrictions() {
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(!(obj instanceof Restrictions)) {
            return false;
        }

        boolean equal = true;
        Restrictions restrictions = (Restrictions)obj;
        // Lists are compared with List.equals, so order matters: [US, CA] is not equal to [CA,
        // US].
        equal &= includedGeos == null ? restrictions.includedGeos == null : includedGeos.equals(restrictions.includedGeos);
        equal &= excludedGeos == null ? restrictions.excludedGeos == null : excludedGeos.equals(restrictions.excludedGeos);
        return equal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor, with includedGeos first and then
        // excludedGeos; a null list reads back as null.
        dest.writeStringList(this.includedGeos);
        dest.writeStringList(this.excludedGeos);
    }

    protected Restrictions(Parcel in) {
        this.includedGeos = in.createStringArrayList();
        this.excludedGeos = in.createStringArrayList();
    }

    public static final Parcelable.Creator<Restrictions> CREATOR = new Parcelable.Creator<Restrictions>() {
        @Override
        public Restrictions createFromParcel(Parcel source) {
            return new Restrictions(source);
        }

        @Override
        public Restrictions[] newArray(int size) {
            return new Restrictions[size];
        }
    };
}
