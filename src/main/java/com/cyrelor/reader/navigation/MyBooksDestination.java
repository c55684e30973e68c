/*
 * Navigation target with no state of its own; MyBooksActivity.createIntent builds its whole
 * intent.
 */
package com.cyrelor.reader.navigation;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.reader.MyBooksActivity;

/**
 * Simple destination class that goes to the my books view.
 */
public final class MyBooksDestination extends Destination {

    @Override
    public Intent createIntent(Context context) {
        return MyBooksActivity.createIntent(context);
    }
}
