/*
 * Parcels a category by writing the Item fields through the superclass, then the objects list,
 * then the layout. The protected Parcel constructor and CREATOR read them back and must follow
 * writeToParcel's order exactly.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of a collection: a list of mixed items (works, series, links, videos...) and an
 * optional layout. Built by CategoryDeserializer from the server's JSON.
 */
public class Category extends Item {
    public List<Item> objects;
    public Layout layout;

    public Category() {
    }

    /**
     * Copies another item's Item fields; objects and layout stay null.
     */
    public Category(Item item) {
        super(item);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeList keeps each object's own class (Link, Video, Work...).
        dest.writeList(this.objects);
        dest.writeParcelable(this.layout, 0);
    }

    protected Category(Parcel in) {
        super(in);
        this.objects = new ArrayList<>();
        // Item's class loader lets readList load each item subclass. A null list is written as -1
        // and reads back here as an empty list.
        in.readList(this.objects, Item.class.getClassLoader());
        this.layout = in.readParcelable(Layout.class.getClassLoader());
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
