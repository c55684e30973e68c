package com.cyrelor.base;

import com.cyrelor.base.loaders.PurchaseManager;

import java.util.Observable;

/**
 * An observable whose state follows a load or a purchase (WorkDownloader, ItemState).
 */
public abstract class LoaderObservable extends Observable {

    /** Outcome of a purchase request. */
    public interface LoaderCallbacks {
        void onLoadedItem(String id, PurchaseManager.SkuEntry entry);

        void onCleared();

        void onFailed();
    }

    /** Outcome of a load the user was asked about. */
    public interface LoaderStateListener {
        void onLoading();

        void onLoaded();

        void onLoadError();
    }
}
