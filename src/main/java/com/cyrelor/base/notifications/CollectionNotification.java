/*
 * Posts a notification for a collection. load fetches it by id through the API client, and success
 * and failure go to the shared handling in the base class.
 */
package com.cyrelor.base.notifications;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CollectionNotification extends BaseNotification {
    public CollectionNotification(Context context, String source, String itemId, String message) {
        super(context, source, itemId, message);
    }

    @Override
    protected String getType() {
        return "collection";
    }

    @Override
    protected void load(Context context) {
        ApiFactory.getApiClient(context).collection(itemId, new Callback<Collection>() {
            @Override
            public void success(Collection collection, Response response) {
                onLoadSuccess(collection);
            }

            @Override
            public void failure(RetrofitError error) {
                onFailure(error);
            }
        });
    }

    @Override
    protected Intent getTarget(Item item) {
        // Collections reuse the category screen and differ only by the "collection" type argument;
        // the loaded item is not used, and sIntentFactory must already be set.
        return Notifications.sIntentFactory.getCategoryIntent(context, itemId, "collection");
    }
}
