/*
 * Extends Item with the data for a publishable work: device and region availability, release date,
 * related and next works, series, and display options. availability combines the device flag with
 * the app-wide region from Application.appConfigState and the Restrictions lists, and hasNextWork
 * builds on that result. Parcel writing appends the Work fields after Item's in a fixed order that
 * the Parcel constructor reads back, recursing into related and nextWork.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrelor.base.Application;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class Work extends Item {
    public static final Parcelable.Creator<Work> CREATOR = new Parcelable.Creator<Work>() {
        @Override
        public Work createFromParcel(Parcel source) {
            return new Work(source);
        }

        @Override
        public Work[] newArray(int size) {
            return new Work[size];
        }
    };
    /** Flag to indicate if the Work is available for this device */
    public boolean availableForDevice;
    /** The latest version of the Work */
    public String latestVersion;
    /** Preview images to be displayed to the user */
    public List<Map<String, String>> previewImages;
    /** Geographic restrictions of the Work */
    public Restrictions restrictions;
    /** The release date or null if no date validation is required */
    public Date released;
    /** A list of related works to be displayed to the user */
    public List<Work> related;
    /** The next work in a series */
    public Work nextWork;
    /** The series linked to this work */
    public Series series;
    /** Flag to indicate if this work is viewed right to left */
    public boolean rightToLeft;

    public Features features;

    public Work() {

    }

    /**
     * Checks in order the device flag, then missing restrictions or region, then includedGeos,
     * then excludedGeos. With region FR and includedGeos [US], the result is NOT_AVAILABLE_REGION
     * even if excludedGeos is empty. With includedGeos empty and excludedGeos [FR], it is also
     * NOT_AVAILABLE_REGION, and with neither list set it is AVAILABLE.
     */
    public Availability availability() {
        String region = Application.appConfigState.region;
        if (!availableForDevice) {
            return Availability.NOT_AVAILABLE;
        } else if (restrictions == null || region == null) {
            return Availability.AVAILABLE;
        } else if (restrictions.includedGeos != null && !restrictions.includedGeos.isEmpty()) {
            return restrictions.includedGeos.contains(region) ? Availability.AVAILABLE : Availability.NOT_AVAILABLE_REGION;
        } else if (restrictions.excludedGeos != null && !restrictions.excludedGeos.isEmpty()) {
            return restrictions.excludedGeos.contains(region) ? Availability.NOT_AVAILABLE_REGION : Availability.AVAILABLE;
        }
        return Availability.AVAILABLE;
    }

    public boolean preRelease() {
        // Compares against the device clock at call time, so the answer changes once the release
        // moment passes.
        return released != null && new Date().before(released);
    }

    public String getRelease() {
        // Formats with the default locale's short date style; an empty string stands for no date.
        return released == null ? "" : DateFormat.getDateInstance(DateFormat.SHORT).format(released);
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(!(obj instanceof Work)) {
            return false;
        }

        boolean equal = true;
        Work work = (Work)obj;
        // Equality here rests on these eight Work fields; related and nextWork recurse into their
        // own Work.equals.
        equal &= availableForDevice == work.availableForDevice;
        equal &= latestVersion == null ? work.latestVersion == null : latestVersion.equals(work.latestVersion);
        equal &= series == null ? work.series == null : series.equals(work.series);
        equal &= restrictions == null ? work.restrictions == null : restrictions.equals(work.restrictions);
        equal &= released == null ? work.released == null : released.equals(work.released);
        equal &= related == null ? work.related == null : related.equals(work.related);
        equal &= nextWork == null ? work.nextWork == null : nextWork.equals(work.nextWork);
        equal &= previewImages == null ? work.previewImages == null : previewImages.equals(work.previewImages);
        return equal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean hasNextWork() {
        // Only AVAILABLE counts, so a next work blocked by device or region is treated as absent.
        return nextWork != null && nextWork.availability() == Availability.AVAILABLE;
    }

    public boolean hasRelatedWork() {
        return related != null && related.size() > 0;
    }

    public ImageMapList getPreviewImagesAsImageMapList() {
        return new ImageMapList(previewImages);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Booleans are written as a byte of 1 or 0 and read back with != 0.
        dest.writeByte(this.availableForDevice ? (byte) 1 : (byte) 0);
        dest.writeString(this.latestVersion);
        dest.writeList(this.previewImages);
        dest.writeParcelable(this.restrictions, 0);
        // A null release date is written as -1 and turned back into null when read.
        dest.writeLong(released != null ? released.getTime() : -1);
        dest.writeTypedList(this.related);
        dest.writeParcelable(this.nextWork, 0);
        dest.writeParcelable(this.series, 0);
        dest.writeByte(this.rightToLeft ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.features, 0);
    }

    protected Work(Parcel in) {
        super(in);
        this.availableForDevice = in.readByte() != 0;
        this.latestVersion = in.readString();
        this.previewImages = new ArrayList<>();
        // previewImages is always non-null after unparcelling: a list that was null before writing
        // comes back empty.
        in.readList(this.previewImages, List.class.getClassLoader());
        this.restrictions = in.readParcelable(Restrictions.class.getClassLoader());
        long tmpReleased = in.readLong();
        this.released = (tmpReleased == -1 ? null : new Date(tmpReleased));
        this.related = in.createTypedArrayList(Work.CREATOR);
        this.nextWork = in.readParcelable(Work.class.getClassLoader());
        this.series = in.readParcelable(Series.class.getClassLoader());
        this.rightToLeft = in.readByte() != 0;
        this.features = in.readParcelable(Features.class.getClassLoader());
    }

    public enum Availability {
        NOT_AVAILABLE, NOT_AVAILABLE_REGION, AVAILABLE
    }
}
