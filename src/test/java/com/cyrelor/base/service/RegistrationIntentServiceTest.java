package com.cyrelor.base.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyrelor.reader.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The service sends the instance-id token to the server and records that it was taken. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    @Test
    public void tokenIsSentToTheServer() throws Exception {
        TestSupport.startServer();
        // The flag is kept in the default shared preferences, the same file the service is
        // expected to write.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Precondition: a fresh Robolectric application has not recorded a sent token.
        assertFalse(prefs.getBoolean("sentTokenToServer", false));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationIntentService.class);
        // buildIntentService with handleIntent runs onHandleIntent on the test thread rather than
        // on a worker.
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();
        // Gives any answer handled on the main looper time to arrive before the flag is read.
        TestSupport.settle(1500);
        assertTrue(prefs.getBoolean("sentTokenToServer", false));
    }
}
