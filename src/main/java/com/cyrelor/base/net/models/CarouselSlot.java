/*
 * A slot that gathers Items in a linked list on top of the width, ratio and overlay kept by
 * AbstractSlot. It parcels the list after those base fields.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;

import java.util.LinkedList;

public class CarouselSlot extends AbstractSlot{

    public LinkedList<Item> items;

    public CarouselSlot(float width, float ratio, String overlay) {
        super(width, ratio, overlay);
        items = new LinkedList<Item>();
    }

    public CarouselSlot(Carousel carousel) {
        // Takes width and ratio from carousel.defaultSlot, which must be non-null, and the overlay
        // from the carousel itself.
        this(carousel.defaultSlot.width, carousel.defaultSlot.ratio, carousel.overlay);
    }

    @Override
    public AbstractSlot copy() {
        return new CarouselSlot(this.width, this.ratio, this.overlay);
    }

    @Override
    public void addItem(Item item) {
        items.add(item);
    }

    @Override
    public int itemCount() {
        return items.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(this.items);
    }

    protected CarouselSlot(Parcel in) {
        super(in);
        // The list must exist before readTypedList fills it in the order writeTypedList wrote it.
        this.items = new LinkedList<Item>();
        in.readTypedList(this.items, Item.CREATOR);
    }

    public static final Creator<CarouselSlot> CREATOR = new Creator<CarouselSlot>() {
        public CarouselSlot createFromParcel(Parcel source) {
            return new CarouselSlot(source);
        }

        public CarouselSlot[] newArray(int size) {
            return new CarouselSlot[size];
        }
    };
}
