/*
 * Sets up crash reporting, starts RegistrationIntentService when checkPlayServices allows it, and
 * listens through LocalBroadcastManager for the "registrationComplete" action while the activity
 * is in the foreground. The receiver is registered in onCreate and again in onResume, and removed
 * in onPause. The registered flag links these calls so that each pause removes the one
 * registration that was made.
 */
package com.cyrelor.reader.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.cyrelor.base.service.RegistrationIntentService;
import com.cyrelor.reader.CollectionActivity;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends CollectionActivity {
    private static final String TAG = MainActivity.class.getName();
    private BroadcastReceiver completionReceiver;
    /**
     * Tracks whether the receiver is registered. onCreate and the following onResume both call
     * registerCompletionReceiver, and the flag keeps it from registering twice.
     */
    private AtomicBoolean registered = new AtomicBoolean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is started before the receiver and the service, so failures in those
        // steps can be reported.
        Fabric.with(this, new Crashlytics());

        // The receiver is created once per activity instance and reused for every register and
        // unregister call.
        completionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                settings.getBoolean("sentTokenToServer", false);
            }
        };

        registerCompletionReceiver();

        // checkPlayServices comes from CollectionActivity. When it returns false, no registration
        // service is started, but the receiver is still registered.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerCompletionReceiver();
    }

    @Override
    protected void onPause() {
        // The flag is cleared after unregistering so that the next onResume registers the receiver
        // again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(completionReceiver);
        registered.set(false);
        super.onPause();
    }

    // Registers the registration-complete receiver once until the next pause
    private void registerCompletionReceiver() {
        if (!registered.get()) {
            LocalBroadcastManager.getInstance(this).registerReceiver(completionReceiver, new IntentFilter("registrationComplete"));
            registered.set(true);
        }
    }
}
