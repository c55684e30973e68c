package com.cyrelor.reader.navigation;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.reader.CollectionActivity;

/**
 * Simple destination class that goes to the collection view.
 */
public final class CollectionDestination extends Destination {

    private final String collectionId;
    private final int index;

    public CollectionDestination(int index, String collectionId) {
        this.collectionId = collectionId;
        this.index = index;
    }

    @Override
    public Intent createIntent(Context context) {
        return CollectionActivity.newIntent(context, "development", "collection", index, collectionId);
    }
}
