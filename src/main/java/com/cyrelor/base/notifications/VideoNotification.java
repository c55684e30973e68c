/*
 * Posts a notification for a video. load fetches it by id through the API client, and success and
 * failure go to the base class handling.
 */
package com.cyrelor.base.notifications;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Video;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VideoNotification extends BaseNotification {
    
    public VideoNotification(Context context, String source, String itemId, String message) {
        super(context, source, itemId, message);
    }

    @Override
    protected String getType() {
        return "video";
    }

    @Override
    protected void load(Context context) {
        ApiFactory.getApiClient(context).video(itemId, new Callback<Video>() {
            @Override
            public void success(Video video, Response response) {
                onLoadSuccess(video);
            }

            @Override
            public void failure(RetrofitError error) {
                onFailure(error);
            }
        });
    }

    @Override
    protected Intent getTarget(Item item) {
        // Here the destination needs the whole loaded object, so the item is cast to Video; the
        // item is the Video that load passed to onLoadSuccess.
        Video video = (Video) item;
        return Notifications.sIntentFactory.getVideoIntent(context, video);
    }
}
