/*
 * Holds process-wide notification state and schedules notification alarms. The onboarding, finish
 * and continue schedulers store itemId, type, message and source extras in broadcasts to
 * NotificationReceiver. handleAlarm reads those extras back, applies the preference for that
 * source and starts a BaseNotification. A set of silenced ids blocks matching notifications and
 * cancels shown ones, and isQuiet mutes sound for a short time after that set is cleared. The
 * IntentFactory given to setIntentFactory decides which screens notifications open.
 */
package com.cyrelor.base.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.ReaderPreferences;
import com.cyrelor.base.net.models.Onboarding;
import com.cyrelor.base.net.models.Video;
import com.cyrelor.base.net.models.Work;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Singleton for displaying notifications.
 */
public class Notifications {

    /**
     * The notification subclasses read this directly when building targets, so it must be set
     * before any notification finishes loading.
     */
    static IntentFactory sIntentFactory;

    private static Notifications sInstance;

    /**
     * Time of the last clearSilence; starting at zero means the 2500 ms quiet window in isQuiet
     * has already passed.
     */
    private long mSilenceClearedAt;

    /**
     * Ids whose notifications are suppressed and cancelled; the silencing setters replace this set
     * rather than add to it.
     */
    private HashSet<String> mSilencedTags = new HashSet<>();

    public Notifications() {
        mSilenceClearedAt = 0;
    }

    public static synchronized Notifications getInstance() {
        if (sInstance == null) {
            sInstance = new Notifications();
        }

        return sInstance;
    }

    public void scheduleOnboarding(Context context, Onboarding onboarding) {
        Log.d("Notifcations", "scheduledOnboarding: ");
        if (onboarding == null) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        List<Integer> schedule = onboarding.schedule;
        List<Onboarding.OnboardingMessage> messages = onboarding.messages;

        // Pairs schedule[i] with messages[i]; e.g. schedule [60, 3600] with three messages sets
        // two alarms, one minute and one hour from now, and the third message is not scheduled.
        if (alarmManager != null && schedule != null && messages != null) {
            // Minimum of both list sizes so we don't go out of bounds
            int maxSize = Math.min(schedule.size(), messages.size());

            long startTime = System.currentTimeMillis();

            for (int i = 0; i < maxSize; i++) {
                //time in seconds
                int time = schedule.get(i);
                Onboarding.OnboardingMessage onboardingMessage = messages.get(i);

                Intent intent = new Intent(context, NotificationReceiver.class);
                intent.putExtra("itemId", onboardingMessage.id);
                intent.putExtra("type", onboardingMessage.type);
                intent.putExtra("message", onboardingMessage.message);
                intent.putExtra("source", "onboarding");

                // Seconds to milliseconds, relative to now
                long alarmTime = startTime + (time * 1000);

                // The delay in seconds serves as the request code, so messages with different
                // delays get separate PendingIntents; RTC alarms follow wall-clock time and do not
                // wake the device.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, time, intent, 0);
                alarmManager.set(AlarmManager.RTC, alarmTime, pendingIntent);
            }
        }

    }

    public void handleAlarm(Context context, Intent intent) {
        Log.d("Notifcations", "handleAlarm: ");

        String id = intent.getStringExtra("itemId");
        String type = intent.getStringExtra("type");
        String message = intent.getStringExtra("message");
        String source = intent.getStringExtra("source");

        //Check if notifications are currently enabled
        switch (source) {
        // Each source has its own preference gate: onboarding, and continue or finish reminders,
        // with every other source under the all-notifications setting. A closed gate returns
        // before any fetch.
        case "onboarding":
            if (!ReaderPreferences.isOnboardingNotificationsEnabled(context)) {
                Log.d("Notifcations", "handleAlarm: onboarding disabled");
                return;
            }
            break;
        case "continue":
        case "finish":
            if (!ReaderPreferences.isContinueNotificationsEnabled(context)) {
                Log.d("Notifcations", "handleAlarm: continue disabled");
                return;
            }
            break;
        default:
            if (!ReaderPreferences.isAllNotificationsEnabled(context)) {
                Log.d("Notifcations", "handleAlarm: continue disabled");
                return;
            }
            break;
        }

        BaseNotification baseNotification = BaseNotification.create(context, source, id, type, message);
        if (baseNotification != null) {
            baseNotification.start();
        }
    }

    public void cancelNotification(Context context, String id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Uses the same tag and id 1 that BaseNotification posts with, so only that item's
            // notification is removed.
            notificationManager.cancel(id, 1);
        }
    }

    public void notifyDownloadComplete(Context context, String id) {
        // A download for a silenced id, or with download notifications turned off, posts nothing.
        if (mSilencedTags.contains(id)) {
            return;
        }

        if (!ReaderPreferences.isDownloadNotificationsEnabled(context)) {
            return;
        }

        String name = Application.properties.getProperty("APP_NAME");
        // A missing APP_NAME property falls back to a built-in name, which fills the format string
        // of the download-complete message.
        if (name == null) {
            name = "Panelbook";
        }

        String str = context.getResources().getString(AppResources.StringRes.notif_download_complete);

        String messageStr = String.format(str, name);
        // Posted as a work notification with source "download", so WorkNotification shows it only
        // when the work has never been read.
        BaseNotification notification = new WorkNotification(context, "download", id, messageStr);
        notification.start();
    }

    private void scheduleAlarm(Context context, Work work, Intent intent) {
        // The same component and request code give an equal PendingIntent, so a later schedule for
        // the same work id replaces its pending alarm, and its extras replace the earlier ones.
        int requestCode = work.id.hashCode();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long alarmTime = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
        alarmManager.set(AlarmManager.RTC, alarmTime, pendingIntent);
    }

    public void scheduleFinish(Context context, Work work) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("itemId", work.id);
        intent.putExtra("type", "work");
        intent.putExtra("message", String.format(Locale.getDefault(),
                context.getString(AppResources.StringRes.notif_finish_work),
                work.fullName));
        intent.putExtra("source", "finish");
        // Keyed by this work's id, so a continue alarm pointing at the same work is replaced; e.g.
        // scheduleContinue on A whose next work is B, then scheduleFinish on B, leaves only the
        // finish alarm for B.
        scheduleAlarm(context, work, intent);
    }

    public void scheduleContinue(Context context, Work work) {
        // Nothing is scheduled when there is no following work; otherwise the reminder targets the
        // next work, not the one just read.
        Work continueWork = work.nextWork;
        if (continueWork == null) {
            return;
        }

        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("itemId", continueWork.id);
        intent.putExtra("type", "work");
        // A missing or empty subName selects the shorter message with only the current work's
        // name; otherwise that name and the next work's subName are both formatted in.
        if ((continueWork.subName == null) || (continueWork.subName.isEmpty())) {
            intent.putExtra("message", String.format(Locale.getDefault(),
                    context.getString(AppResources.StringRes.notif_continue_series_no_sub),
                    work.name));
        } else {
            intent.putExtra("message", String.format(Locale.getDefault(),
                    context.getString(AppResources.StringRes.notif_continue_series),
                    work.name, continueWork.subName));
        }
        intent.putExtra("source", "continue");
        scheduleAlarm(context, continueWork, intent);
    }

    public void clearSilence() {
        mSilencedTags.clear();
        // Starts the 2500 ms window in which isQuiet stays true even with no silenced ids.
        mSilenceClearedAt = System.currentTimeMillis();
    }

    /**
     * Replaces any silenced ids with this single one, then cancels its shown notification.
     */
    public void setSilenced(Context context, String id) {
        mSilencedTags.clear();
        mSilencedTags.add(id);
        cancelAll(context);
    }

    public void setSilencedAll(Context context, HashSet<String> ids) {
        mSilencedTags.clear();
        mSilencedTags.addAll(ids);
        cancelAll(context);
    }

    private void cancelAll(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String tag : mSilencedTags) {
            notificationManager.cancel(tag, 1);
        }
    }

    public boolean isQuiet() {
        // True while any id is silenced, or for 2500 ms after clearSilence; e.g. cleared at 10000
        // ms, it stays quiet until 12500 ms.
        return mSilencedTags.size() > 0
                || (System.currentTimeMillis() - mSilenceClearedAt < 2500);
    }

    public boolean isSilenced(String id) {
        return mSilencedTags.contains(id);
    }

    public static void setIntentFactory(IntentFactory intentFactory) {
        sIntentFactory = intentFactory;
    }

    /**
     * App-supplied builder of destination intents; the notification subclasses choose among these
     * by item type and download state.
     */
    public interface IntentFactory {
        Intent getWorkIntent(Context context, String itemId, boolean rightToLeft);

        Intent getSeriesIntent(Context context, String seriesId);

        Intent getCategoryIntent(Context context, String categoryId, String type);

        Intent getVideoIntent(Context context, Video video);

        Intent getWorkDetailIntent(Context context, String workId);
    }
}
