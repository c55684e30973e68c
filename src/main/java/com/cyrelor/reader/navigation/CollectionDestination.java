/*
 * Builds the intent that opens CollectionActivity with a fixed collection id and type, passing
 * along the drawer item id and title given at construction so the opened screen receives them.
 */
package com.cyrelor.reader.navigation;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.reader.CollectionActivity;

/**
 * Simple destination class that goes to the collection view.
 */
public final class CollectionDestination extends Destination {

    private final String title;
    private final int drawerItemId;

    public CollectionDestination(int drawerItemId, String title) {
        this.title = title;
        this.drawerItemId = drawerItemId;
    }

    @Override
    public Intent createIntent(Context context) {
        return CollectionActivity.newIntent(context, "development", "collection", drawerItemId, title);
    }
}
