/*
 * Forwards analytics events and activity session boundaries to the Flurry agent, with the agent's
 * own logging turned off at construction.
 */
package com.cyrelor.base.core.util;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.cyrelor.base.Application;

import java.util.HashMap;

/**
 * Tracking backend class for Flurry
 *
 */

public class FlurryBackend implements Analytics.Tracker {

    public FlurryBackend() {
        FlurryAgent.setLogEnabled(false);
    }

    @Override
    public void onEventWithParams(String event, HashMap<String, String> params) {
        FlurryAgent.logEvent(event, params);
    }

    @Override
    public void onEvent(String name, String description) {
        //not implemented
    }

    @Override
    public void onActivityStart(Activity activity){
        // The agent is initialized with the configured API key at every activity start, location
        // reporting is turned off, and a session opens that onActivityStop closes for the same
        // activity.
        FlurryAgent.init(activity, Application.properties.getFlurryApiKey());
        FlurryAgent.setReportLocation(false);
        FlurryAgent.onStartSession(activity);
    }

    @Override
    public void onActivityStop(Activity activity){
        FlurryAgent.onEndSession(activity);
    }

}
