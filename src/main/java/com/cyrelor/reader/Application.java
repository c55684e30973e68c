/*
 * Wires the base notification code to this app's screens by installing an intent factory that maps
 * each notification target (category, series, work detail, video, reader) to the matching
 * activity's intent builder. It then classifies the device as a tablet or a phone by screen size
 * before handing over to the base Application's onCreate.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.cyrelor.base.net.models.Video;
import com.cyrelor.base.notifications.Notifications;

public class Application extends com.cyrelor.base.Application {
    @Override
    public void onCreate() {
        Notifications.setIntentFactory(new Notifications.IntentFactory() {
            @Override
            public Intent getCategoryIntent(Context context, String categoryId, String type) {
                // The trailing true becomes the "is_from_drawer" extra, so the opened collection
                // keeps the drawer disabled and shows its options menu.
                return CollectionActivity.newIntent(context, categoryId, type, true);
            }

            @Override
            public Intent getSeriesIntent(Context context, String seriesId) {
                return SeriesActivity.createIntent(context, seriesId);
            }

            @Override
            public Intent getWorkDetailIntent(Context context, String workId) {
                return WorkActivity.newIntent(context, workId);
            }

            @Override
            public Intent getVideoIntent(Context context, Video video) {
                return VideoActivity.newIntent(context, video);
            }

            @Override
            public Intent getWorkIntent(Context context, String workId, boolean rightToLeft) {
                return ReaderActivity.createIntent(context, workId, rightToLeft);
            }
        });
        
        // The mask isolates the screen size bits. LARGE and XLARGE map to TABLET; SMALL, NORMAL
        // and UNDEFINED (0) map to PHONE.
        int screenLayoutSize = this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // 7" (SCREENLAYOUT_SIZE_LARGE) or 10" (SCREENLAYOUT_SIZE_XLARGE)
            deviceType = DeviceType.TABLET;
        } else {
            deviceType = DeviceType.PHONE;
        }

        // The base onCreate runs last, so the intent factory and deviceType are both set by the
        // time it executes.
        super.onCreate();
    }
}
