/*
 * Opens the settings screen under Robolectric and checks that its screen event is recorded by each
 * analytics back end: the content server's tracking log, the Google Analytics hits, and the Flurry
 * and AppsFlyer event lists. setUp empties all four records before each test, so only events from
 * this run are seen. The test polls the tracking log after the screen stops, because the tracking
 * request can reach the server some time later.
 */
package com.cyrelor.base.core.util;

import com.appsflyer.AppsFlyerLib;
import com.cyrelor.reader.SettingsActivity;
import com.cyrelor.reader.TestSupport;
import com.flurry.android.FlurryAgent;

import contentserver.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertTrue;

/** A screen's event reaches the remote tracking server (answering 204), Google Analytics, Flurry and AppsFlyer. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        ContentServer.trackingEvents.clear();
        FlurryAgent.events.clear();
        AppsFlyerLib.events.clear();
        // The test later reads the same getInstance result, so clearing it here drops any hits
        // from earlier tests.
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).hits.clear();
    }

    @Test
    public void settingsScreenReachesEveryBackend() throws Exception {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                SettingsActivity.newIntent(RuntimeEnvironment.getApplication())).setup();
        TestSupport.settle(3000);
        settings.pause().stop();
        // The poll runs the looper in 200 ms steps for at most 5 s, and stops early once a
        // settings tracking request has appeared.
        long end = System.currentTimeMillis() + 5000;
        while (!ContentServer.trackingEvents.toString().contains("/tracking/v2/settings/") && System.currentTimeMillis() < end) TestSupport.settle(200);
        List<String> tracked = new ArrayList<>(ContentServer.trackingEvents);
        assertTrue(tracked.toString(), tracked.toString().contains("/tracking/v2/settings/?_device=android&_t="));
        // The launch event must be in the log too, although this test opened only the settings
        // screen.
        assertTrue(tracked.toString(), tracked.toString().contains("/tracking/v2/launch/?"));

        List<String> screens = new ArrayList<>();
        for (Map<String, String> hit : com.google.android.gms.analytics.GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).hits) {
            // Each hit is a parameter map whose "&cd" entry holds the screen name; "settings" must
            // be among them.
            screens.add(hit.get("&cd"));
        }
        assertTrue(screens.toString(), screens.contains("settings"));
        assertTrue(FlurryAgent.events.toString(), FlurryAgent.events.toString().contains("event=settings"));
        assertTrue(AppsFlyerLib.events.toString(), AppsFlyerLib.events.toString().contains("event=settings"));
    }
}
