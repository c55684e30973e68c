/*
 * Posts a notification for a series. load fetches it by id through the API client and passes
 * success or failure to the base class handling, and the notification opens the series screen.
 */
package com.cyrelor.base.notifications;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Series;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SeriesNotification extends BaseNotification {

    public SeriesNotification(Context context, String source, String itemId, String message) {
        super(context, source, itemId, message);
    }

    @Override
    protected String getType() {
        return "series";
    }

    @Override
    protected void load(Context context) {
        ApiFactory.getApiClient(context).series(itemId, new Callback<Series>() {
            @Override
            public void success(Series series, Response response) {
                onLoadSuccess(series);
            }

            @Override
            public void failure(RetrofitError error) {
                onFailure(error);
            }
        });
    }

    @Override
    protected Intent getTarget(Item item) {
        // The destination comes from itemId rather than the loaded item, through the factory that
        // Notifications holds.
        return Notifications.sIntentFactory.getSeriesIntent(context, itemId);
    }
}
