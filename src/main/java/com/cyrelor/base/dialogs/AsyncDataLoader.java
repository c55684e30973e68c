/*
 * Starts a background load whenever the loader manager starts this loader, and records whether a
 * load is in flight. onStartLoading sets the flag and forces a load even when a result was
 * delivered before. deliverResult and onCanceled clear the flag, and subclasses supply
 * loadInBackground.
 */
package com.cyrelor.base.dialogs;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * Loads its data in the background as soon as it is started.
 * <p/>
 * It extends the raw AsyncTaskLoader, so callers may cast {@code getLoaderManager().getLoader(n)}
 * to a subclass; T names what loadInBackground returns.
 */
public abstract class AsyncDataLoader<T> extends AsyncTaskLoader {

    /** True from the start of a load until its result or cancel arrives. */
    private boolean loading;

    public AsyncDataLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        loading = true;
        forceLoad();
    }

    @Override
    public void deliverResult(Object data) {
        loading = false;
        super.deliverResult(data);
    }

    @Override
    public void onCanceled(Object data) {
        loading = false;
    }

    public boolean isLoading() {
        return loading;
    }
}
