// Stand-in for the Fabric SDK, which can't be had here (see README).
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Fabric's entry point. No report leaves this machine: it only keeps the kits it was
 * started with.
 */
public class Fabric {
    private static Fabric instance;

    public final List<Kit> kits;

    private Fabric(Kit[] kits) {
        this.kits = Collections.unmodifiableList(Arrays.asList(kits));
    }

    /** The first call starts Fabric; later calls return the running instance, as in the real one. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric(kits);
        }
        return instance;
    }
}
