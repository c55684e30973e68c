/*
 * Forwards analytics events and activity lifecycle calls to the AppsFlyer library. The constructor
 * sets the API key from Application.properties and sends an initial tracking call, so the
 * properties must be loaded before this backend is built.
 */
package com.cyrelor.base.core.util;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.cyrelor.base.Application;

import java.util.HashMap;

/**
 * Tracking backend class for Apps Flyer
 *
 */

public class AppsFlyerBackend implements Analytics.Tracker {

    private Context context;

    public AppsFlyerBackend(Context context) {
        this.context = context;
        AppsFlyerLib.setAppsFlyerKey(Application.properties.getAppsFlyerApiKey());
        AppsFlyerLib.sendTracking(context);
    }

    @Override
    public void onEventWithParams(String event, HashMap<String, String> params) {
        // The library takes Object values, so the string params are copied into a new map; null or
        // empty params send the event with an empty map.
        HashMap<String, Object> eventParams = new HashMap<>();
        if(params != null && !params.isEmpty()){
            eventParams.putAll(params);
        }
        AppsFlyerLib.trackEvent(context, event, eventParams);
    }

    /**
     * Single-value events are dropped by this backend.
     */
    @Override
    public void onEvent(String name, String description) {
        //not implemented
    }

    @Override
    public void onActivityStart(Activity activity){
        AppsFlyerLib.sendTracking(activity);
    }

    @Override
    public void onActivityStop(Activity activity){
        AppsFlyerLib.onActivityPause(activity);
    }
}
