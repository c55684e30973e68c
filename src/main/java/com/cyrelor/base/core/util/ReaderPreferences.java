/*
 * Reads the reader's sound and notification switches from one private SharedPreferences file, each
 * defaulting to true so a fresh install has everything on. Values are only read here, and the file
 * is opened by name on each call.
 */
package com.cyrelor.base.core.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ReaderPreferences {

    public static boolean isSoundEnabled(Context context) {
        // "pref_sound" is the reader's own sound switch, separate from "pref_notifications_sound"
        // below.
        SharedPreferences preferences = context.getSharedPreferences("com.cyrelor.reader_preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("pref_sound", true);
    }

    public static boolean isAllNotificationsEnabled(Context context){
        SharedPreferences preferences = context.getSharedPreferences("com.cyrelor.reader_preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("pref_notifications_all", true);
    }

    public static boolean isRemoteNotificationsEnabled(Context context){
        SharedPreferences preferences = context.getSharedPreferences("com.cyrelor.reader_preferences", Context.MODE_PRIVATE);
        // A category is on only when both its own switch and the master "pref_notifications_all"
        // switch are on; remote=true with all=false gives false. Download, onboarding and continue
        // follow the same rule.
        return preferences.getBoolean("pref_notifications_remote", true) &&
                preferences.getBoolean("pref_notifications_all", true);
    }

    public static boolean isDownloadNotificationsEnabled(Context context){
        SharedPreferences preferences = context.getSharedPreferences("com.cyrelor.reader_preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("pref_notifications_download", true) &&
                preferences.getBoolean("pref_notifications_all", true);
    }

    public static boolean isOnboardingNotificationsEnabled(Context context){
        SharedPreferences preferences = context.getSharedPreferences("com.cyrelor.reader_preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("pref_notifications_onboarding", true) &&
                preferences.getBoolean("pref_notifications_all", true);
    }

    public static boolean isContinueNotificationsEnabled(Context context){
        SharedPreferences preferences = context.getSharedPreferences("com.cyrelor.reader_preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("pref_notifications_continue", true) &&
                preferences.getBoolean("pref_notifications_all", true);
    }

    public static boolean isVibrationEnabled(Context context){
        SharedPreferences preferences = context.getSharedPreferences("com.cyrelor.reader_preferences", Context.MODE_PRIVATE);
        // Vibration, like both sound switches, is not gated by the master switch, so it can read
        // true while all notifications are off.
        return preferences.getBoolean("pref_notifications_vibration", true);
    }

    public static boolean isNotificationSoundEnabled(Context context){
        SharedPreferences preferences = context.getSharedPreferences("com.cyrelor.reader_preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("pref_notifications_sound", true);
    }

}
