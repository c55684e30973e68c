/*
 * Posts a notification for a category. load fetches it by id through the API client and passes the
 * result to the base class's success or failure handling, and the notification opens the category
 * screen.
 */
package com.cyrelor.base.notifications;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Item;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CategoryNotification extends BaseNotification {
    public CategoryNotification(Context context, String source, String itemId, String message) {
        super(context, source, itemId, message);
    }

    @Override
    protected String getType() {
        return "category";
    }

    @Override
    protected void load(Context context) {
        ApiFactory.getApiClient(context).category(itemId, new Callback<Category>() {
            @Override
            public void success(Category category, Response response) {
                onLoadSuccess(category);
            }

            @Override
            public void failure(RetrofitError error) {
                onFailure(error);
            }
        });
    }

    @Override
    protected Intent getTarget(Item item) {
        // Ignores the fetched item and builds the destination from itemId with type "category";
        // sIntentFactory must be set before this runs.
        return Notifications.sIntentFactory.getCategoryIntent(context, itemId, "category");
    }
}
