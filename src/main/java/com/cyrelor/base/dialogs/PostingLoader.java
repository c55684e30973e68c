/*
 * Connects a request-style load to the framework Loader. onStartLoading replays the cached result
 * or calls forceLoad, which reaches the subclass's loadData. Each deliverResult, from any thread,
 * is moved onto the main thread before it updates lastResult and hasResult. Because those two
 * fields are written only there, the replay in onStartLoading always reads a consistent cache;
 * onReset clears it.
 */
package com.cyrelor.base.dialogs;

import android.content.Context;
import android.content.Loader;
import android.os.Handler;
import android.os.Looper;

/**
 * A loader whose loadData starts a request and whose results may come from any thread: each
 * deliverResult reaches the main thread, at once when it is made there. A load may deliver
 * several results; the last one is delivered again when the loader restarts.
 * <p/>
 * It extends the raw Loader, so callers may cast {@code getLoaderManager().getLoader(n)} to a
 * subclass; T names the type of the results.
 */
public abstract class PostingLoader<T> extends Loader {

    /** Handler of the main thread. */
    protected Handler handler;

    /**
     * Written only inside the main-thread delivery runnable, so onStartLoading and deliverResult
     * never race on it.
     */
    private Object lastResult;
    private boolean hasResult;

    public PostingLoader(Context context) {
        super(context);
        handler = new Handler(Looper.getMainLooper());
    }

    /** Starts the request; forceLoad ends here. */
    protected abstract void loadData();

    @Override
    protected void onStartLoading() {
        if (hasResult) {
            super.deliverResult(lastResult);
        }
        // Loads when nothing has been delivered yet, or when content changed while the loader was
        // stopped; takeContentChanged also clears that flag.
        if (!hasResult || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        loadData();
    }

    @Override
    public void deliverResult(final Object data) {
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                lastResult = data;
                hasResult = true;
                PostingLoader.super.deliverResult(data);
            }
        };
        // On the main thread the result arrives synchronously; from any other thread it is posted
        // and delivered on a later turn of the main loop.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            handler.post(delivery);
        }
    }

    @Override
    protected void onReset() {
        lastResult = null;
        hasResult = false;
    }
}
