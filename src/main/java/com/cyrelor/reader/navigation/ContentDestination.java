/*
 * Sends a content item to its screen based on its type string. Collections and categories open
 * CollectionActivity with id, type, drawer item id and label; series open SeriesActivity and works
 * open WorkActivity, each with only the id.
 */
package com.cyrelor.reader.navigation;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.reader.CollectionActivity;
import com.cyrelor.reader.SeriesActivity;
import com.cyrelor.reader.WorkActivity;

/**
 * Simple content destination that switches on type for the appropriate view.
 */
public final class ContentDestination extends Destination {

    private final String type;
    private final String id;
    private final int drawerItemId;
    private final String label;

    public ContentDestination(String type, String id, int drawerItemId, String label) {
        this.type = type;
        this.id = id;
        this.label = label;
        this.drawerItemId = drawerItemId;
    }

    @Override
    public Intent createIntent(Context context) {
        // type must not be null, because switching on a null String throws NullPointerException;
        // any type not listed returns null, so callers must handle a missing intent.
        switch (type) {
            case "collection":
            case "category":
                return CollectionActivity.newIntent(context, id, type, drawerItemId, label);
            case "series":
                return SeriesActivity.createIntent(context, id);
            case "work":
                return WorkActivity.newIntent(context, id);
        }
        return null;
    }
}
