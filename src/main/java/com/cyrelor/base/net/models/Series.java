/*
 * Parcels only the Item fields: writeToParcel is inherited, and the protected Parcel constructor
 * reads just what super wrote, so works is null after unparcelling. The Work constructor builds a
 * series from work.series and puts that work first in the list.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A series of works. Each work may point back at its series (SeriesLoader sets w.series), so
 * works are neither parcelled nor compared here: that would loop.
 */
public class Series extends Item {
    public List<Work> works;

    public Series() {
    }

    /**
     * Seeds a series from the work's own series and starts its list with that work.
     */
    public Series(Work work) {
        // The Item fields come from work.series, not from the work itself.
        super(work.series);
        works = new ArrayList<>();
        works.add(work);
    }

    protected Series(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Series> CREATOR = new Parcelable.Creator<Series>() {
        @Override
        public Series createFromParcel(Parcel source) {
            return new Series(source);
        }

        @Override
        public Series[] newArray(int size) {
            return new Series[size];
        }
    };
}
