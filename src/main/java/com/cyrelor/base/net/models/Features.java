/*
 * Holds five public boolean feature flags and offers a count of them, an array view indexed by
 * Types ordinals, equality on the flags and parcel support. getFeatureArray copies the flags into
 * one reused array on each call.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Features implements Parcelable {

    public boolean motion;
    public boolean pano;
    public boolean parallax;
    public boolean sound;
    public boolean spread;

    /**
     * Its length matches the five Types constants, and only getFeatureArray refreshes it from the
     * flags.
     */
    private boolean[] featureArray = new boolean[5];

    public Features() {}

    public int numberOfFeatures() {
        // Adds one per set flag, so the result runs from 0 to 5; with motion and sound set it is
        // 2.
        return (motion ? 1 : 0) +
                (pano ? 1 : 0) +
                (parallax ? 1 : 0) +
                (sound ? 1 : 0) +
                (spread ? 1 : 0);
    }

    /**
     * The order of these constants fixes each flag's slot: Motion 0, Pano 1, Parallax 2, Sound 3,
     * Spread 4.
     */
    public enum Types {
        Motion,
        Pano,
        Parallax,
        Sound,
        Spread
    }

    public boolean[] getFeatureArray() {
        // Returns the same array instance each time, so a caller holding it sees later refreshes.
        featureArray[Types.Motion.ordinal()] = motion;
        featureArray[Types.Pano.ordinal()] = pano;
        featureArray[Types.Parallax.ordinal()] = parallax;
        featureArray[Types.Sound.ordinal()] = sound;
        featureArray[Types.Spread.ordinal()] = spread;
        return featureArray;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Features)) return false;

        Features that = (Features) o;

        // Equal when all five flags match; featureArray is ignored.
        return !(that.motion != motion ||
                that.pano != pano ||
                that.parallax != parallax ||
                that.sound != sound ||
                that.spread != spread);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(motion ? (byte) 1 : (byte) 0);
        dest.writeByte(pano ? (byte) 1 : (byte) 0);
        dest.writeByte(parallax ? (byte) 1 : (byte) 0);
        dest.writeByte(sound ? (byte) 1 : (byte) 0);
        dest.writeByte(spread ? (byte) 1 : (byte) 0);
        // Written as it currently stands, after the five flag bytes; the reading constructor takes
        // the bytes first, then the array.
        dest.writeBooleanArray(featureArray);
    }

    protected Features(Parcel in) {
        this.motion = in.readByte() != 0;
        this.pano = in.readByte() != 0;
        this.parallax = in.readByte() != 0;
        this.sound = in.readByte() != 0;
        this.spread = in.readByte() != 0;
        this.featureArray = in.createBooleanArray();
    }

    public static final Creator<Features> CREATOR = new Creator<Features>() {
        public Features createFromParcel(Parcel source) {
            return new Features(source);
        }

        public Features[] newArray(int size) {
            return new Features[size];
        }
    };
}
