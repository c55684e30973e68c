/*
 * Carries one subscription offer's identifiers, naming, price and web fields as ten strings, and
 * moves it through Android parcels as part of Item.subscriptions. Every field is a nullable String
 * written and read in the declared order. A field added on one side must therefore be added at the
 * same position on the other.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class SubscriptionItem implements Parcelable {
    public String appId;
    public String description;
    public String fullName;
    public String id;
    public String interval;
    public String name;
    public String subscriptionSku;
    public String webPortraitCover;
    public String webPrice;
    public String webResourceUri;

    /**
     * All ten parameters are Strings, so the compiler cannot catch arguments passed in the wrong
     * order; callers must follow this sequence exactly.
     */
    public SubscriptionItem(String appId, String description, String fullName, String id, String interval, String name, String subscriptionSku, String webPortraitCover, String webPrice, String webResourceUri) {
        this.appId = appId;
        this.description = description;
        this.fullName = fullName;
        this.id = id;
        this.interval = interval;
        this.name = name;
        this.subscriptionSku = subscriptionSku;
        this.webPortraitCover = webPortraitCover;
        this.webPrice = webPrice;
        this.webResourceUri = webResourceUri;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and readString returns it again, so absent fields survive the
        // round trip.
        dest.writeString(this.appId);
        dest.writeString(this.description);
        dest.writeString(this.fullName);
        dest.writeString(this.id);
        dest.writeString(this.interval);
        dest.writeString(this.name);
        dest.writeString(this.subscriptionSku);
        dest.writeString(this.webPortraitCover);
        dest.writeString(this.webPrice);
        dest.writeString(this.webResourceUri);
    }

    protected SubscriptionItem(Parcel in) {
        this.appId = in.readString();
        this.description = in.readString();
        this.fullName = in.readString();
        this.id = in.readString();
        this.interval = in.readString();
        this.name = in.readString();
        this.subscriptionSku = in.readString();
        this.webPortraitCover = in.readString();
        this.webPrice = in.readString();
        this.webResourceUri = in.readString();
    }

    /**
     * Item(Parcel) reads the subscriptions list through this creator with createTypedArrayList.
     */
    public static final Parcelable.Creator<SubscriptionItem> CREATOR = new Parcelable.Creator<SubscriptionItem>() {
        @Override
        public SubscriptionItem createFromParcel(Parcel source) {
            return new SubscriptionItem(source);
        }

        @Override
        public SubscriptionItem[] newArray(int size) {
            return new SubscriptionItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
