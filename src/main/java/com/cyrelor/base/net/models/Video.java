/*
 * Adds videoType to Link's fields and appends it to the parcel after Link's data. It also reads
 * the first url to pull out a video id.
 */
package com.cyrelor.base.net.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video item: its urls (from Link) and a videoType of "hls" (played in app) or "youtube".
 */
public class Video extends Link {
    public String videoType;

    public Video() {
    }

    public String getFirstUrl() {
        // A null or empty list gives null; for example, urls [] gives null.
        return urls == null || urls.isEmpty() ? null : urls.get(0);
    }

    /**
     * The id from a youtube.com/watch?v=ID or youtu.be/ID url.
     */
    public String getYouTubeVideoIdFromUrl() {
        Uri uri = Uri.parse(getFirstUrl());
        String id = uri.getQueryParameter("v");
        // The query parameter v wins; otherwise the last path segment is used. A url with v=xyz
        // gives xyz, and a path /abc with no query gives abc.
        return id != null ? id : uri.getLastPathSegment();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after Link's data, so the Parcel constructor reads it after super(in).
        dest.writeString(this.videoType);
    }

    protected Video(Parcel in) {
        super(in);
        this.videoType = in.readString();
    }

    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel source) {
            return new Video(source);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
