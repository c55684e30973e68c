/*
 * Sends screen views and search events to Google Analytics through a tracker created on the first
 * activity start. Events with params that arrive before then are held in pendingEvents and
 * replayed in arrival order once the tracker exists; single-value events from that time are
 * discarded.
 */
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

    private LinkedList<Pair<String, HashMap<String, String>>> pendingEvents;
    private com.google.android.gms.analytics.Tracker tracker;

    public GoogleAnalyticsBackend() {
        pendingEvents = new LinkedList<>();
        tracker = null;
    }

    @Override
    public void onEventWithParams(String event, HashMap<String, String> params) {
        if (tracker != null) {
            com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder screenView = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder();
            if (params != null) {
                // Only the "id" param is sent, as custom dimension 1; other params are not part of
                // the hit.
                screenView.setCustomDimension(1, params.get("id"));
            }
            tracker.setScreenName(event);
            tracker.send(screenView.build());
        } else {
            pendingEvents.add(new Pair<>(event, params));
        }
    }

    @Override
    public void onEvent(String name, String description) {
        // With no tracker yet, single-value events are dropped, not queued.
        if (tracker != null) {
            tracker.send( new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                    .setCategory("SEARCH")
                    .setAction(name)
                    .setCustomDimension(1, description)
                    .build());
        }
    }

    @Override
    public void onActivityStart(Activity activity){
        if (tracker == null) {
            com.google.android.gms.analytics.GoogleAnalytics gaInstance = com.google.android.gms.analytics.GoogleAnalytics.getInstance(activity);
            tracker = gaInstance.newTracker(Application.properties.getGoogleAnalyticsTrackingId());
            // Replayed events go out as event hits built with setAll from each stored param map,
            // not as the screen-view hits sent once the tracker is live. The queue is then
            // cleared, and this block runs once because the tracker stays set.
            for (Pair<String, HashMap<String, String>> event : pendingEvents) {
                tracker.setScreenName(event.first);
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setAll(event.second).build());
            }
            pendingEvents.clear();
        }
    }

    @Override
    public void onActivityStop(Activity activity){
    }

}
