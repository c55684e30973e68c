/*
 * Receives push messages and, if the user has remote notifications turned on, turns each one into
 * a notification. The payload's "extra" field is parsed as JSON. A deepLink with enough path
 * segments is passed to BaseNotification as a slug and a type. A payload that fails to parse
 * instead gets a plain system notification that opens BaseActivity. The title comes from "alert"
 * and the text from "message", each defaulting to the configured default notification text.
 */
package com.cyrelor.base.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.Application;
import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.core.util.ReaderPreferences;
import com.cyrelor.base.notifications.BaseNotification;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {

    private static final String TAG = GcmListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "Data: " + data);
        // The preference is checked on every message, so turning it off drops incoming payloads
        // without showing anything.
        if (ReaderPreferences.isRemoteNotificationsEnabled(this))
            showNotification(data);
    }

    private void showNotification(Bundle bundle) {
        String defaultMessage = Application.properties.getDefaultNotificationText();
        Intent notificationIntent = new Intent(this, BaseActivity.class);
        notificationIntent = notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Built before parsing but used only by the fallback notification below.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        Context context = getApplicationContext();

        String message = bundle.getString("message", defaultMessage);
        String title = bundle.getString("alert", defaultMessage);

        try {
            // A missing "extra" is treated like a payload without a deep link
            JSONObject jsonData = new JSONObject(bundle.getString("extra", ""));
            String[] parsedDeepLinks = jsonData.getString("deepLink").split("/");

            String parsedSlug = (parsedDeepLinks.length > 3 ) ? parsedDeepLinks[3] : null;
            String parsedType = (parsedDeepLinks.length > 3 ) ? parsedDeepLinks[2] : null;
            if(parsedSlug != null) {
                BaseNotification notification = BaseNotification.create(context, "remote", parsedSlug, parsedType, title);
                if(notification != null)
                    notification.start();
            }
        } catch (JSONException e) {
            Log.w(TAG, "Payload is not well formed or no deepLink: ", e);
            Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(AppResources.DrawableRes.stat_notify_logo)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSound)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 makes each fallback notification replace the previous one rather than
            // stack.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }

}
