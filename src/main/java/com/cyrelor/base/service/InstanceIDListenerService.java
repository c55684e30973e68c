package com.cyrelor.base.service;

import android.content.Intent;

public class InstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService {

    private static final String TAG = "InstanceIDListenerService";

    /**
     * Called when the InstanceID token is updated; starts the registration service.
     */
    @Override
    public void onTokenRefresh() {
        // Registration runs in the IntentService, on a worker thread rather than the main thread.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
