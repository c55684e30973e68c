// Stand-in for the Fabric SDK, which can't be had here (see README).
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's entry point. No report leaves this machine.
 */
public class Fabric {
    private static Fabric instance;

    private Fabric() {
    }

    /** The first call starts Fabric; later calls return the running instance, as in the real one. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        return instance;
    }
}
