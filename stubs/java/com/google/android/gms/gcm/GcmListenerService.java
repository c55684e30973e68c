// Stand-in for Google Play services, which can't be had here (see README).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Google Play services' GcmListenerService. No Google server sends messages here; a
 * message is an intent started at the service, whose extras are the data and whose "from" extra
 * is the sender. As in the real service, onMessageReceived runs on a worker thread.
 */
public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any intent counts as a message here; the real service handles only GCM's receive
                // action.
                Bundle data = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
                String from = data.getString("from");
                data.remove("from");
                onMessageReceived(from, data);
                stopSelf(startId);
            }
        }, "GcmListenerService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
