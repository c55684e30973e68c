package com.cyrelor.base.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cyrelor.base.notifications.Notifications;
import com.cyrelor.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push message becomes the item's notification, whose tap opens the screen the IntentFactory gives. */
@RunWith(RobolectricTestRunner.class)
public class GcmListenerServiceTest {
    /**
     * The Robolectric application, refreshed before every test.
     */
    private Application app;
    /**
     * Shadow of the system NotificationManager; it records every posted notification so tests can
     * count them and fetch one by tag and id.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Notifications posted by the service land in this same system service, so the shadow sees
        // them.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Notifications is a process-wide singleton, so its silence state is cleared to keep an
        // earlier test from suppressing posts here.
        Notifications.getInstance().clearSilence();
    }

    private void push(String extra) throws Exception {
        // Every push carries the same message and alert. The assertions tell the two apart: alert
        // is the text of an item notification but the title of a plain one.
        Intent message = new Intent(app, GcmListenerService.class)
                .putExtra("message", "New episode").putExtra("alert", "Out now");
        // A null extra sends a push with no payload at all.
        if (extra != null) message.putExtra("extra", extra);
        // Drives onStartCommand directly with flags 0 and start id 1, as the system would for the
        // first start.
        Robolectric.buildService(GcmListenerService.class, message).create().startCommand(0, 1);
        // Lets work queued by the service run; plain notifications are posted within this wait,
        // item ones may need await.
        TestSupport.settle(500);
    }

    /** Runs the looper until count notifications are posted (each fetches its item and cover), at most 10 s. */
    private void await(int count) throws Exception {
        // The deadline only ends the loop; it does not fail the test, so the following
        // assertEquals reports a shortfall.
        long end = System.currentTimeMillis() + 10000;
        while (notifications.size() < count && System.currentTimeMillis() < end) TestSupport.settle(200);
    }

    @Test
    public void deepLinksOpenTheirScreens() throws Exception {
        // One deep link per screen kind: work, series, collection and video.
        push("{\"deepLink\":\"reader://work/w-0a01\"}");
        push("{\"deepLink\":\"reader://series/s-tides\"}");
        push("{\"deepLink\":\"reader://collection/home\"}");
        push("{\"deepLink\":\"reader://video/v-trailer\"}");
        await(4);
        assertEquals(4, notifications.size());
        // Item notifications are tagged with the id from the deep link and posted with id 1, so
        // each of the four can be fetched separately.
        Notification work = notifications.getNotification("w-0a01", 1);
        assertEquals("Out now", shadowOf(work).getContentText().toString());
        // The title is the fetched item's name, not anything in the push.
        assertEquals("Star Harbour #1: First Light", shadowOf(work).getContentTitle().toString());
        assertEquals("com.cyrelor.reader.WorkActivity", TestSupport.notificationTarget(work));
        assertEquals("com.cyrelor.reader.SeriesActivity", TestSupport.notificationTarget(notifications.getNotification("s-tides", 1)));
        assertEquals("com.cyrelor.reader.CollectionActivity", TestSupport.notificationTarget(notifications.getNotification("home", 1)));
        assertEquals("com.cyrelor.reader.VideoActivity", TestSupport.notificationTarget(notifications.getNotification("v-trailer", 1)));
    }

    @Test
    public void badPayloadGivesPlainNotificationAndShortLinkNone() throws Exception {
        // A link without the scheme must post nothing, not even the plain fallback.
        push("{\"deepLink\":\"work/w-0a01\"}");
        // Waits as long as an item fetch could take, so a late post would still be counted.
        TestSupport.settle(2500);
        assertEquals(0, notifications.size());
        push("not json");
        // A payload that is not JSON falls back to a plain notification with a null tag and id 0.
        // The plain notification is read right after push's own short settle.
        Notification plain = notifications.getNotification(null, 0);
        assertNotNull(plain);
        // For the plain form, alert is the title and message the text, the reverse of the item
        // form.
        assertEquals("Out now", shadowOf(plain).getContentTitle().toString());
        assertEquals("New episode", shadowOf(plain).getContentText().toString());
        // Tapping the plain notification opens BaseActivity rather than an item screen.
        assertEquals("com.cyrelor.base.BaseActivity",
                shadowOf(plain.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void remoteAndMasterTogglesSilencePush() throws Exception {
        // Turns off remote notifications while leaving the master switch at its default.
        app.getSharedPreferences("com.cyrelor.reader_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_notifications_remote", false).commit();
        // This series push would post an item notification if remote pushes were not silenced.
        push("{\"deepLink\":\"reader://series/s-tides\"}");
        TestSupport.settle(2500);
        // Re-enables remote pushes and turns off the master switch, so either switch alone is
        // shown to silence.
        app.getSharedPreferences("com.cyrelor.reader_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_notifications_remote", true).putBoolean("pref_notifications_all", false).commit();
        push("not json");
        // Neither the series push nor the plain one was posted.
        assertEquals(0, notifications.size());
        app.getSharedPreferences("com.cyrelor.reader_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_notifications_all", true).commit();
        // With both switches on, the same plain push now posts. A count of exactly 1 confirms the
        // two silenced pushes never arrived late.
        push("not json");
        assertTrue(notifications.size() == 1);
    }
}
