// Stand-in for Google Play services, which can't be had here (see README).
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' GoogleAnalytics entry point. No hit leaves this machine: every
 * hit a tracker sends is kept, in order, in {@link #hits}.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    /** Every hit sent by this instance's trackers. */
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }
}
