// Stand-in for Google Play services, which can't be had here (see README).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (obfuscated name d). A sent hit gets the tracking id and
 * the current screen name added, and is kept by the a_2 that made the tracker.
 */
public class d {
    private final a_2 analytics;
    private final Map<String, String> params = new HashMap<>();

    d(a_2 analytics, String trackingId) {
        this.analytics = analytics;
        params.put("&tid", trackingId);
    }

    /** setScreenName */
    public void a(String screenName) {
        params.put("&cd", screenName);
    }

    /** send */
    public void a(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(params);
        sent.putAll(hit);
        analytics.hits.add(sent);
    }
}
