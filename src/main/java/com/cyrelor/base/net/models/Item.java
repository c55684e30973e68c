package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrelor.base.net.ParcelUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Item parent class for Works and Links
 */
@SuppressWarnings("unused")
public class Item implements Parcelable {
    /** Identifier of the item */
    public String id;
    /** Type of the item */
    public String type;
    /** Name to be displayed to the user */
    public String name;
    /** Subtitle of the item */
    public String subName;
    /** Full display name */
    public String fullName;
    /** Name used for sorting */
    public String sortableName;
    /** Full text description */
    public String description;
    /** Cover images for a Work or Link */
    public Map<String, String> cover;
    /** Full-sized cover images for a Work or Link */
    public Map<String, String> originalCover;
    /** The aspect ratio of the full-sized cover images. */
    public float originalAspectRatio;
    /** Flag to indicate whether the Item is paid or free */
    public Boolean paid;
    /** URL friendly name string */
    public String slug;
    /** When the content item was last updated */
    public String updated;
    /** Subscriptions linked to this Item */
    public List<SubscriptionItem> subscriptions;

    /** Price tier; a tier of 0 marks the Item as free */
    public Integer priceTier;

    public String badge;

    /** The SKU identifiers; the first one is used for purchase */
    public List<String> skus;

    /**
     * Empty constructor for deserializers that fill the public fields directly.
     */
    public Item() {

    }

    /**
     * Copies references only, so cover, originalCover, subscriptions and skus end up shared with
     * the source item.
     */
    public Item(Item item) {
        id = item.id;
        type = item.type;
        name = item.name;
        subName = item.subName;
        fullName = item.fullName;
        sortableName = item.sortableName;
        description = item.description;
        cover = item.cover;
        originalCover = item.originalCover;
        originalAspectRatio = item.originalAspectRatio;
        paid = item.paid;
        slug = item.slug;
        updated = item.updated;
        subscriptions = item.subscriptions;
        priceTier = item.priceTier;
        badge = item.badge;
        skus = item.skus;
    }

    @Override
    public String toString() {
        // Shows at most the first 40 characters of fullName. A 100-character name prints as "id: "
        // plus 40 characters. Locale.US keeps the formatting the same on every device.
        return fullName != null ? String.format(Locale.US, "%s: %s", id, fullName.substring(0, Math.min(fullName.length(), 40))) : id;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if((obj == null) || !(obj instanceof Item)) {
            return false;
        }

        boolean equal = true;
        Item item = (Item)obj;
        // Fields are compared null-safely, with two nulls counting as equal. subscriptions, badge
        // and priceTier take no part in equality.
        equal &= id == null ? item.id == null : id.equals(item.id);
        equal &= type == null ? item.type == null : type.equals(item.type);
        equal &= name == null ? item.name == null : name.equals(item.name);
        equal &= subName == null ? item.subName == null : subName.equals(item.subName);
        equal &= fullName == null ? item.fullName == null : fullName.equals(item.fullName);
        equal &= sortableName == null ? item.sortableName == null : sortableName.equals(item.sortableName);
        equal &= description == null ? item.description == null : description.equals(item.description);
        equal &= slug == null ? item.slug == null : slug.equals(item.slug);
        equal &= updated == null ? item.updated == null: updated.equals(item.updated);
        equal &= paid == null ? item.paid == null : paid.equals(item.paid);
        equal &= cover == null ? item.cover == null : cover.equals(item.cover);
        equal &= originalCover == null ? item.originalCover == null : originalCover.equals(item.originalCover);
        equal &= originalAspectRatio == item.originalAspectRatio;
        equal &= skus == null ? item.skus == null : skus.equals(item.skus);
        return equal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here is the wire format. Item(Parcel) must read the same order. Link
        // and Work append their own fields after these, so any field added here shifts theirs.
        dest.writeString(this.id);
        dest.writeString(this.type);
        dest.writeString(this.name);
        dest.writeString(this.subName);
        dest.writeString(this.fullName);
        dest.writeString(this.sortableName);
        dest.writeString(this.description);
        ParcelUtils.writeStringMap(dest, flags, this.cover);
        ParcelUtils.writeStringMap(dest, flags, this.originalCover);
        dest.writeFloat(this.originalAspectRatio);
        // writeValue keeps a null Boolean distinct from false, which writeBoolean-style writes
        // could not.
        dest.writeValue(this.paid);
        dest.writeString(this.slug);
        dest.writeString(this.updated);
        dest.writeString(this.badge);
        dest.writeTypedList(this.subscriptions);
        // writeValue also keeps a null priceTier null rather than turning it into 0.
        dest.writeValue(this.priceTier);
        dest.writeStringList(this.skus);
    }

    /**
     * Reads must mirror writeToParcel one for one. A mismatch silently shifts every later field,
     * including subclass fields.
     */
    protected Item(Parcel in) {
        this.id = in.readString();
        this.type = in.readString();
        this.name = in.readString();
        this.subName = in.readString();
        this.fullName = in.readString();
        this.sortableName = in.readString();
        this.description = in.readString();
        this.cover = ParcelUtils.readStringMap(in);
        this.originalCover = ParcelUtils.readStringMap(in);
        this.originalAspectRatio = in.readFloat();
        this.paid = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.slug = in.readString();
        this.updated = in.readString();
        this.badge = in.readString();
        this.subscriptions = in.createTypedArrayList(SubscriptionItem.CREATOR);
        this.priceTier = (Integer) in.readValue(Integer.class.getClassLoader());
        this.skus = in.createStringArrayList();
    }

    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    /**
     * A priceTier of 0 makes the item free whatever paid says. Otherwise the result follows paid.
     */
    public boolean isFree() {
        return (priceTier != null && priceTier == 0) || !paid;
    }

    public String getSku() {
        // Returns the first SKU only for paid items with a non-empty list, and null in every other
        // case.
        return paid && skus != null && !skus.isEmpty() ? skus.get(0) : null;        }
}
