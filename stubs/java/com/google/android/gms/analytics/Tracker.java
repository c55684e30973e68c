// Stand-in for Google Play services, which can't be had here (see README).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker. A sent hit gets the tracking id and the current screen
 * name added, and is kept by the GoogleAnalytics that made the tracker.
 */
public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> params = new HashMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        params.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(params);
        sent.putAll(hit);
        // Only id and screen name are added; Google Analytics' Tracker also adds client id and
        // device fields.
        analytics.hits.add(sent);
    }
}
