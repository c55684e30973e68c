/*
 * Exercises Notifications through the shadow NotificationManager and AlarmManager. Download tests
 * read work w-0a01 from its work screen and wait for the download; a notification appears only if
 * that screen was paused first. Reminder tests schedule alarms with scheduleContinue and
 * scheduleFinish, fire an alarm's PendingIntent by hand, and check the posted text and the
 * activity it opens. The pref_notifications_continue preference decides whether a finish alarm
 * posts anything. setUp calls clearSilence on the Notifications singleton so one test's state does
 * not carry over.
 */
package com.cyrelor.base.notifications;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.TestSupport;
import com.cyrelor.reader.WorkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Download-complete and "come back" notifications, gated by the toggles and silent while the item is shown. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notifications.getInstance().clearSilence();
    }

    /** Downloads w-0a01 from its work screen, leaving the screen first when leave is true. */
    private void download(boolean leave) throws Exception {
        // tapRead leaves the work screen resumed; pausing it is what makes the item count as no
        // longer shown.
        ActivityController<WorkActivity> controller = TestSupport.tapRead("w-0a01");
        if (leave) controller.pause();
        TestSupport.awaitDownload("w-0a01");
        // The downloaded work.json must exist under content/w-0a01 in the files directory before
        // any notification is awaited.
        assertTrue(new File(app.getFilesDir(), "content/w-0a01/work.json").exists());
    }

    /** Runs the looper until a notification is posted (the cover fetch takes a moment), at most ms. */
    private void awaitNotification(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (notifications.size() == 0 && System.currentTimeMillis() < end) TestSupport.settle(200);
    }

    @Test
    public void downloadCompleteOpensReader() throws Exception {
        download(true);
        awaitNotification(6000);
        // Notifications are looked up by the work id as the tag and 1 as the id.
        Notification done = notifications.getNotification("w-0a01", 1);
        assertEquals("Your Reader download is complete.", shadowOf(done).getContentText().toString());
        assertEquals("com.cyrelor.reader.ReaderActivity", TestSupport.notificationTarget(done));
    }

    @Test
    public void silentWhileWorkOnScreen() throws Exception {
        download(false);
        // After waiting 4 s, no notification may have been posted while the work screen stays
        // resumed.
        awaitNotification(4000);
        assertEquals(0, notifications.size());
    }

    @Test
    public void laterReminderForTheSameWorkCarriesItsOwnMessage() throws Exception {
        Work next = new Work();
        next.id = "w-0a02";
        next.fullName = "Star Harbour #2: Undertow";
        Work work = new Work();
        work.id = "w-0a01";
        work.name = "Star Harbour #1";
        work.nextWork = next;
        // The continue reminder reaches w-0a02 through nextWork, and the finish reminder is for
        // w-0a02 itself; the alarm fired must post the finish text under that work's tag.
        Notifications.getInstance().scheduleContinue(app, work);
        Notifications.getInstance().scheduleFinish(app, next);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.getNextScheduledAlarm().operation.send();
        awaitNotification(6000);
        Notification finish = notifications.getNotification("w-0a02", 1);
        assertEquals("Finish reading Star Harbour #2: Undertow", shadowOf(finish).getContentText().toString());
    }

    @Test
    public void finishAlarmGatedByContinueToggle() throws Exception {
        Work work = new Work();
        work.id = "w-0b01";
        work.fullName = "Tide Clocks #1: Low Water";
        Notifications.getInstance().scheduleFinish(app, work);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The finish alarm must be more than 23 hours ahead: 23 × 3600 × 1000 = 82,800,000 ms.
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > 23 * 3600 * 1000L);

        // commit stores the toggle before the alarm is sent.
        app.getSharedPreferences("com.cyrelor.reader_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_notifications_continue", false).commit();
        // The same PendingIntent is sent twice, first with the toggle off, which posts nothing,
        // then with it on.
        alarm.operation.send();
        TestSupport.settle(500);
        assertEquals(0, notifications.size());

        app.getSharedPreferences("com.cyrelor.reader_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_notifications_continue", true).commit();
        alarm.operation.send();
        awaitNotification(6000);
        Notification finish = notifications.getNotification("w-0b01", 1);
        assertEquals("Finish reading Tide Clocks #1: Low Water", shadowOf(finish).getContentText().toString());
        // A finish reminder opens the work screen, whereas a download-complete notification opens
        // the reader.
        assertEquals("com.cyrelor.reader.WorkActivity", TestSupport.notificationTarget(finish));
    }
}
