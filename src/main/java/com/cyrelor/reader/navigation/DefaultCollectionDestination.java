/*
 * Opens CollectionActivity on the root collection. The root id and type are read from
 * Application.properties each time an intent is built, so the intent reflects their current
 * values.
 */
package com.cyrelor.reader.navigation;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.reader.Application;
import com.cyrelor.reader.CollectionActivity;

/**
 * Simple destination class that opens the default collection.
 */
public final class DefaultCollectionDestination extends Destination {

    @Override
    public Intent createIntent(Context context) {
        return CollectionActivity.newIntent(context, Application.properties.getRootId(),
                Application.properties.getRootType(), true);
    }
}
