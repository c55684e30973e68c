/*
 * Base type for navigation targets; each subclass builds the Intent that starts its screen.
 */
package com.cyrelor.reader.navigation;

import android.content.Context;
import android.content.Intent;

/**
 * Screen to navigate to, able to build the intent that opens it.
 */
public abstract class Destination {

    public abstract Intent createIntent(Context context);
}
