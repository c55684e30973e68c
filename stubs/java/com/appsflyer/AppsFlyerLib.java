// Stand-in for the AppsFlyer SDK, which can't be had here (see README).
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer tracking library (obfuscated static methods). Nothing leaves this
 * machine: events are kept in memory, in {@link #events}, and activity starts and stops are counted.
 */
public class AppsFlyerLib {
    /** Each tracked event: its name under "event", then its values. */
    public static final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    public static String devKey;
    public static int starts;
    public static int stops;

    /** setAppsFlyerKey */
    public static void b(String key) {
        devKey = key;
    }

    /** sendTracking: an app or activity start */
    public static synchronized void a(Context context) {
        starts++;
    }

    /** trackEvent */
    public static void a(Context context, String event, Map<String, Object> values) {
        Map<String, Object> tracked = new HashMap<>(values);
        tracked.put("event", event);
        events.add(tracked);
    }

    /** an activity stop */
    public static synchronized void b(Context context) {
        stops++;
    }
}
