/*
 * An Item that holds a list of Category sections, built either from one Category or from an
 * ItemBundle's sections. It parcels the Item fields followed by the section list.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

public class Collection extends Item {

    public List<Category> sections;

    public Collection() {
    }

    public Collection(Category category) {
        super(category);
        sections = new LinkedList<>();
        sections.add(category);
    }

    /**
     * Copies the bundle's section references into a new list; itemBundle.sections must be
     * non-null.
     */
    public Collection(ItemBundle itemBundle) {
        super(itemBundle);
        sections = new LinkedList<>();
        sections.addAll(itemBundle.sections);
    }

    /**
     * Only sections are compared; fields inherited from Item do not affect equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Collection)) return false;
        Collection that = (Collection) o;

        return (this.sections == null) ? that.sections == null : this.sections.equals(that.sections);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(this.sections);
    }

    protected Collection(Parcel in) {
        super(in);
        // Pairs with writeTypedList above and yields an ArrayList, not the LinkedList the other
        // constructors build.
        this.sections = in.createTypedArrayList(Category.CREATOR);
    }

    public static final Parcelable.Creator<Collection> CREATOR = new Parcelable.Creator<Collection>() {
        public Collection createFromParcel(Parcel source) {
            return new Collection(source);
        }

        public Collection[] newArray(int size) {
            return new Collection[size];
        }
    };

}
