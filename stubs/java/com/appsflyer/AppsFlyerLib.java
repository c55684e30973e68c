// Stand-in for the AppsFlyer SDK, which can't be had here (see README).
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer tracking library. Nothing leaves this machine: events are kept in
 * memory, in {@link #events}.
 */
public class AppsFlyerLib {
    /** Each tracked event: its name under "event", then its values. */
    public static final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    /**
     * The key is ignored, while the AppsFlyer SDK stores it as the developer key it reports with.
     */
    public static void setAppsFlyerKey(String key) {
    }

    /** An app or activity start. */
    public static void sendTracking(Context context) {
    }

    public static void trackEvent(Context context, String event, Map<String, Object> values) {
        Map<String, Object> tracked = new HashMap<>(values);
        tracked.put("event", event);
        events.add(tracked);
    }

    /** An activity stop. */
    public static void onActivityPause(Context context) {
    }
}
