/*
 * Stateless navigation target whose intent comes from SubscriptionActivity.newIntent with only the
 * context, so every instance leads to the same screen.
 */
package com.cyrelor.reader.navigation;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.reader.SubscriptionActivity;

/**
 * Simple class to move to a view where the user can select a subscription sku and buy it.
 */
public class SubscriptionDestination extends Destination {


    @Override
    public Intent createIntent(Context context) {
        return SubscriptionActivity.newIntent(context);
    }
}
