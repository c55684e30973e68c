// Stand-in for Google Play services, which can't be had here (see README).
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' GoogleAnalytics entry point (obfuscated name a_2). No hit leaves
 * this machine: every hit a tracker sends is kept, in order, in {@link #hits}.
 */
public class a_2 {
    private static a_2 instance;

    /** Every hit sent by this instance's trackers. */
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** getInstance */
    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    /** newTracker */
    public d a(String trackingId) {
        return new d(this, trackingId);
    }
}
