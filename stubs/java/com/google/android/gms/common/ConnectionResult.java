// Stand-in for Google Play services, which can't be had here (see README).
package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: only the SUCCESS status code.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
