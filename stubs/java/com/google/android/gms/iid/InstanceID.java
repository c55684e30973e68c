// Stand-in for Google Play services, which can't be had here (see README).
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' InstanceID. No Google server is reached: a token is made on
 * this machine for each sender and scope, and kept in SharedPreferences, so it stays the same
 * across runs until the app data is cleared.
 */
public class InstanceID {
    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * Extras are ignored and nothing throws here; the real getToken sends extras with its request
     * and throws IOException on failure.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = "token|" + authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            String token = preferences.getString(key, null);
            if (token == null) {
                token = "local-" + UUID.randomUUID();
                preferences.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
