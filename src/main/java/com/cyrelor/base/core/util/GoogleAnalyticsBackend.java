package com.cyrelor.base.core.util;

import android.app.Activity;
import android.util.Pair;

import com.cyrelor.base.Application;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Tracking backend class for Google Analytics
 *
 */

public class GoogleAnalyticsBackend implements Analytics.Tracker {

    /**
     * Events that arrive before the first activity start are held here in arrival order. They are
     * replayed once the tracker exists.
     */
    private LinkedList<Pair<String, HashMap<String, String>>> pendingEvents;
    private com.google.android.gms.analytics.d tracker;

    public GoogleAnalyticsBackend() {
        pendingEvents = new LinkedList<>();
        tracker = null;
    }

    @Override
    public void onEventWithParams(String event, HashMap<String, String> params) {
        if (tracker != null) {
            com.google.android.gms.analytics.b.c screenName = new com.google.android.gms.analytics.b.c();
            if (params != null) {
                screenName.a(1, params.get("id"));
            }
            tracker.a(event);
            tracker.a(screenName.a());
        } else {
            // Null params are stored as they are.
            pendingEvents.add(new Pair<>(event, params));
        }
    }

    @Override
    public void onEvent(String category, String item) {
        // With no tracker yet, category events are dropped, not queued.
        if (tracker != null) {
            tracker.a( new com.google.android.gms.analytics.b.a_2()
                    .a("SEARCH")
                    .b(category)
                    .a(1, item)
                    .a());
        }
    }

    @Override
    public void onActivityStart(Activity activity){
        // The tracker is created only on the first activity start. Later starts do nothing here.
        if (tracker == null) {
            com.google.android.gms.analytics.a_2 gaInstance = com.google.android.gms.analytics.a_2.a(activity);
            tracker = gaInstance.a(Application.properties.getGoogleAnalyticsTrackingId());
            for (Pair<String, HashMap<String, String>> event : pendingEvents) {
                tracker.a(event.first);
                tracker.a(new com.google.android.gms.analytics.b.a_2().a(event.second).a());
            }
            // Cleared after the replay so each held event is sent once.
            pendingEvents.clear();
        }
    }

    @Override
    public void onActivityStop(Activity activity){
    }

}
