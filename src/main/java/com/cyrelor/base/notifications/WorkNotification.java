/*
 * Posts a notification for a work and prefers locally stored content. The download status is read
 * once at construction and steers each later step. When the content is ready, load reads the work
 * from the local store on a new thread, and the big image comes from the stored landscape cover.
 * The notification then opens the reader, with a series or detail screen beneath it. Otherwise the
 * work is fetched through the API and the notification opens the detail screen. shouldNotify adds
 * reading-progress checks on top of silencing.
 */
package com.cyrelor.base.notifications;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cyrelor.base.account.ReaderPrefs;
import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.asset.WorkContentStore;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Work;

import java.io.IOException;
import java.io.InputStream;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class WorkNotification extends BaseNotification {
    /**
     * Captured once, so a download that finishes after construction does not change this
     * notification; null is treated as not ready.
     */
    final AssetProvider.LoadStatus downloadStatus;

    public WorkNotification(Context context, String source, String itemId, String message) {
        super(context, source, itemId, message);

        downloadStatus = WorkContentStore.getInstance().getStatus(itemId);
    }

    @Override
    protected String getType() {
        return "work";
    }

    @Override
    protected void load(Context context) {
        if (downloadStatus != null && downloadStatus.isReady()) {
            try {
                final Work work = WorkContentStore.getInstance().loadWork(itemId);
                // A null local work or an IOException falls through to the API fetch below.
                if (work != null) {
                    new Thread() {
                        @Override
                        public void run() {
                            onLoadSuccess(work);
                        }
                    }.start();
                    return;
                }
            } catch (IOException e) {
                Log.w("WorkNotification", "getItem: script provider load failed", e);
            }
        }

        ApiFactory.getApiClient(context).work(itemId, new Callback<Work>() {
            @Override
            public void success(Work work, Response response) {
                onLoadSuccess(work);
            }

            @Override
            public void failure(RetrofitError error) {
                onFailure(error);
            }
        });
    }

    @Override
    protected Bitmap downloadBigImage(Item item) throws IOException {
        Bitmap bitmap = null;

        // A failed decode leaves bitmap null, so the superclass's remote cover is used instead.
        if (downloadStatus != null && downloadStatus.isReady()) {
            try {
                InputStream inputStream = WorkContentStore.getInstance().getCoverLandscape(itemId);
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (OutOfMemoryError err) {
                Log.w("WorkNotification", "downloadBigImage: out of memory error, fallback to item");
                // fallback to item
            }
        }

        if (bitmap == null) {
            bitmap = super.downloadBigImage(item);
        }
        return bitmap;
    }

    @Override
    protected Intent getBackIntent(Item item) {
        if (item == null) {
            return null;
        }
        Work work = (Work) item;
        if (downloadStatus == null || !downloadStatus.isReady()) {
            return null;
        }

        // Back intents exist only for ready content; a series with a non-empty id puts the series
        // screen under the reader.
        String seriesId = work.series != null ? work.series.id : null;
        if ((seriesId == null || seriesId.isEmpty())) {
            // Without a series, back intent is the work detail screen.
            return Notifications.sIntentFactory.getWorkDetailIntent(context, itemId);
        }
        return Notifications.sIntentFactory.getSeriesIntent(context, seriesId);
    }

    @Override
    protected Intent getTarget(Item item) {
        if (item == null) {
            return null;
        }
        Work work = (Work) item;

        return (downloadStatus == null || !downloadStatus.isReady())
                // Scripts not ready: open the work detail screen.
                ? Notifications.sIntentFactory.getWorkDetailIntent(context, itemId)
                // Scripts ready: open the work directly.
                : Notifications.sIntentFactory.getWorkIntent(context, itemId, work.rightToLeft);
    }

    private boolean hasLastRead() {
        return ReaderPrefs.getInstance(context).getLastRead(itemId) != null;
    }

    private boolean isReadCompleted() {
        ReaderPrefs.ReadPosition pos = ReaderPrefs.getInstance(context).getLastRead(itemId);
        return pos != null && pos.completed;
    }

    @Override
    protected boolean shouldNotify() {
        // Adds to silencing: a finish reminder shows unless the work was completed, and any source
        // shows when there is no last-read position. E.g. a continue reminder for a work already
        // opened is skipped, while a finish reminder for a work read halfway is shown.
        return super.shouldNotify() &&
                (("finish".equals(source) && !isReadCompleted()) || !hasLastRead());
    }
}
