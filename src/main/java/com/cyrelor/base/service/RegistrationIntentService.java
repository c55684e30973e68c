/*
 * Obtains a GCM registration token on the IntentService worker thread, reports it to the app's
 * API, subscribes it to the topics and then broadcasts "registrationComplete" locally. A
 * "sentTokenToServer" flag in the default shared preferences records whether the server has the
 * token. Only a successful API callback sets it to true, and any failure resets it to false so
 * that a later run sends the token again. The broadcast goes out whether registration succeeded or
 * not.
 */
package com.cyrelor.base.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.cyrelor.base.Application;
import com.cyrelor.base.net.ApiFactory;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    /**
     * Each entry becomes a "/topics/<name>" subscription in subscribeTopics.
     */
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            String gcmSenderId = Application.properties.getGcmNotificationToken();
            InstanceID instanceID = InstanceID.getInstance(this);
            // A missing sender id is turned into an exception so that the catch below marks the
            // token as unsent.
            if (gcmSenderId == null) {
                throw new IllegalArgumentException("GCM Token is null, please configure flavor");
            }
            String token = instanceID.getToken(gcmSenderId, "GCM", null);

            Log.i(TAG, "GCM Registration Token: " + token);
            sendTokenToServer(sharedPreferences, token);
            subscribeTopics(token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }


    private void sendTokenToServer(final SharedPreferences sharedPreferences, final String token) {
        // Send the registration token to server unless it has already been sent
        // or the token is blacklisted
        if(!sharedPreferences.getBoolean("sentTokenToServer", false)
                && !token.equalsIgnoreCase("BLACKLISTED")) {
            // The offset argument is the raw zone offset in whole hours, truncated toward zero: a
            // +5:30 zone (19,800,000 ms) sends 5. getRawOffset leaves out daylight saving.
            ApiFactory.getApiClient(this).registerNotificationToken(Locale.getDefault().getLanguage(),
                    Application.properties.getAppId(),
                    TimeUnit.HOURS.convert(TimeZone.getDefault().getRawOffset(), TimeUnit.MILLISECONDS),
                    token, new Callback<Response>() {
                        @Override
                        public void success(Response result, Response response) {
                            Log.i(TAG, "Notification token sent to server");
                            // The flag changes only in these callbacks, so it reflects the API's
                            // answer rather than whether the call was started.
                            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Log.w(TAG, "Notification token could not be sent", error);
                            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
                        }
                    });
        }
    }

    /**
     * @param token GCM token
     * @throws IOException if a topic subscription fails
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
