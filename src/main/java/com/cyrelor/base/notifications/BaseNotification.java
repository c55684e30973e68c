/*
 * Turns a scheduled or triggered item reference into a posted system notification. The static
 * factory picks a subclass by type string. start() checks silencing, and then the subclass's
 * load() fetches the item and calls onLoadSuccess or onFailure. onLoadSuccess fetches an optional
 * large image and builds a back stack from getBackIntent and getTarget. It applies the sound and
 * vibration preferences, checks silencing again, and posts under the item id as tag. Subclasses
 * supply the fetch, the destination and the analytics type, and share the four fields set once in
 * the constructor.
 */
package com.cyrelor.base.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.BestSizeFinder;
import com.cyrelor.base.core.util.ReaderPreferences;
import com.cyrelor.base.net.models.Item;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;

import retrofit.RetrofitError;

/**
 * Fetch an item from retrofit, calculate the appropriate intent and display a notification
 */
public abstract class BaseNotification {
    private static final String TAG = BaseNotification.class.getSimpleName();

    /**
     * Maps the type string to a subclass; an unknown type is logged and yields null, so callers
     * must check the result before calling start().
     */
    public static BaseNotification create(Context context, String source, String itemId, String type, String message) {
        BaseNotification child;
        switch (type) {
            case "work":
                child = new WorkNotification(context, source, itemId, message);
                break;
            case "video":
                child = new VideoNotification(context, source, itemId, message);
                break;
            case "series":
                child = new SeriesNotification(context, source, itemId, message);
                break;
            case "category":
                child = new CategoryNotification(context, source, itemId, message);
                break;
            case "collection":
                child = new CollectionNotification(context, source, itemId, message);
                break;
            default:
                Log.e(TAG, "unhandled notification type=" + type);
                return null;
        }
        return child;
    }

    /**
     * Fixed at construction; source is also copied into the target intent's extras and analytics,
     * and itemId is the key for silencing checks.
     */
    protected final Context context;
    protected final String source;
    protected final String itemId;
    protected final String message;

    protected BaseNotification(Context context, String source, String itemId, String message) {
        this.context = context;
        this.source = source;
        this.itemId = itemId;
        this.message = message;
    }

    /**
     * @return Intent that may be used to return to the item if it is being tracked in stack.
     */
    protected Intent getBackIntent(Item item) {
        // By default there is no parent screen, so the task stack holds only the target intent.
        return null;
    }

    protected abstract Intent getTarget(Item item);

    protected abstract String getType();

    /**
     * Implementations must end in onLoadSuccess or onFailure; start() calls this only after
     * shouldNotify passes.
     */
    protected abstract void load(Context context);

    /**
     * Registers the channel id that the builder in onLoadSuccess names; the two strings must match
     * for the notification to show on API 26 and later, while older versions have no channels and
     * return early.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel =
                new NotificationChannel("item_notification_channel", "Item download channel", importance);
        channel.setDescription("Channel shows notifications when books are downloaded");

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void start() {
        if (shouldNotify()) {
            load(context);
        }
    }

    /**
     * Picks a cover URL through BestSizeFinder and fetches it synchronously with a new OkHttp
     * client, blocking the calling thread. A null URL gives null, and an OutOfMemoryError while
     * decoding is logged and also gives null, while network IOExceptions reach the caller.
     */
    protected Bitmap downloadBigImage(Item item) throws IOException {
        Bitmap bitmap = null;

        String uri = BestSizeFinder.findBestSize(item.cover, 1.7777777910232544, 1024.0);
        if (uri != null) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(uri)
                    .build();

            Response response = client.newCall(request).execute();
            try {
                InputStream inputStream = response.body().byteStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (OutOfMemoryError err) {
                Log.w(TAG, "downloadBigImage: out of memory error, no big image: ", err);
            }
        }
        return bitmap;
    }

    protected void onLoadSuccess(Item item) {
        Log.d(TAG, "loadSuccess: item=" + item.fullName + ", message=" + this.message);

        Bitmap bigImage = null;
        // A failed image fetch only drops the big-picture style; the notification is still built
        // below.
        try {
            bigImage = downloadBigImage(item);
        } catch (IOException | OutOfMemoryError err) {
            Log.i(TAG, "loadSuccess: big picture fetch failed", err);
        }

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);

        // When present, the back intent sits beneath the target in the built stack, so pressing
        // back from the target opens it.
        Intent backIntent = getBackIntent(item);
        if (backIntent != null) {
            backIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            taskStackBuilder.addNextIntent(backIntent);
        }

        Intent targetIntent = getTarget(item);
        // Without a target there is nothing to open, so no notification is posted.
        if (targetIntent == null) {
            Log.w(TAG, "onItemSuccess: getTarget returned null for id=" + item.id);
            return;
        }

        targetIntent.putExtra("source", this.source);
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        taskStackBuilder.addNextIntent(targetIntent);

        // Hashing the item id gives each item its own PendingIntent, and FLAG_UPDATE_CURRENT
        // refreshes the extras of an earlier one for the same item.
        int requestCode = item.id.hashCode();
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "item_notification_channel")
                .setWhen(System.currentTimeMillis())
                .setTicker(this.message)
                .setSmallIcon(AppResources.DrawableRes.stat_notify_logo)
                .setContentTitle(item.fullName)
                .setContentText(this.message)
                .setContentIntent(pendingIntent);

        // Sound is dropped while Notifications reports quiet, but vibration follows only its
        // preference; e.g. within 2500 ms of clearSilence, a user with vibration enabled still
        // gets vibration, without sound.
        int defaults = 0;
        if (ReaderPreferences.isVibrationEnabled(context)) {
            defaults |= NotificationCompat.DEFAULT_VIBRATE;
        }
        if (!Notifications.getInstance().isQuiet() && ReaderPreferences.isNotificationSoundEnabled(context)) {
            defaults |= NotificationCompat.DEFAULT_SOUND;
        }
        notificationBuilder.setDefaults(defaults);

        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // The big-picture style is used only when an image was decoded, and its summary repeats
        // the message.
        Notification notification =
                bigImage == null ? notificationBuilder.build() : new NotificationCompat.BigPictureStyle(notificationBuilder)
                        .bigPicture(bigImage)
                        .setSummaryText(this.message)
                        .build();

        // Silencing is checked again because the item may have been silenced while load was
        // running. The tag item.id with id 1 matches cancelNotification and
        // Notifications.cancelAll.
        if (shouldNotify()) {
            createChannel();
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(item.id, 1, notification);
            }
            Analytics.getInstance().trackNotificationPosted(source, itemId, getType());
        }
    }

    protected boolean shouldNotify() {
        return !Notifications.getInstance().isSilenced(itemId);
    }

    /**
     * Fetch failures are only logged; no notification or retry follows.
     */
    protected void onFailure(RetrofitError error) {
        Log.d(TAG, "onItemFailure: ", error);
    }
}
