// Stand-in for the Crashlytics SDK, which can't be had here (see README).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics crash-reporting kit. No report leaves this machine; crashes go to
 * the log as usual.
 */
public class Crashlytics extends Kit {
}
