// Stand-in for the Flurry analytics SDK, which can't be had here (see README).
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent. Nothing leaves this machine: events are kept in memory,
 * in {@link #events}.
 */
public final class FlurryAgent {
    /** Each logged event: its name under "event", then its parameters. */
    public static final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    /**
     * Nothing is set up; Flurry's init registers the API key that its sessions and events are
     * reported under.
     */
    public static void init(Context context, String key) {
    }

    public static void setReportLocation(boolean report) {
    }

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String event, Map<String, String> params) {
        Map<String, String> logged = new HashMap<>();
        if (params != null) {
            logged.putAll(params);
        }
        logged.put("event", event);
        events.add(logged);
    }
}
