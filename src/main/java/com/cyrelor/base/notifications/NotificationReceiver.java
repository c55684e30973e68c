/*
 * Forwards each alarm broadcast, with its extras, to the Notifications singleton, which applies
 * preferences and builds the matching notification.
 */
package com.cyrelor.base.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receiver of system intent to trigger a notification
 */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("NotificationReceiver", "onReceive");
        Notifications.getInstance().handleAlarm(context, intent);
    }
}
