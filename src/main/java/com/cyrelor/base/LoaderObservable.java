/*
 * Groups the callback interfaces used around loads and purchases under an Observable base, so
 * subclasses both notify observers and share these listener types. ItemState receives its purchase
 * outcomes through LoaderCallbacks.
 */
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

    /** The answer to the update dialog: read the current copy, update it, or dismiss. */
    public interface UpdateChoiceListener {
        void onReadCurrent();

        void onUpdate();

        void onDismissed();
    }
}
