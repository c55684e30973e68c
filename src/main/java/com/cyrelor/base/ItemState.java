/*
 * Tracks one bundle's purchase progress for its observers. putLoader records sku entries, load
 * asks the ItemCallback host to run a purchase and receives the outcome through LoaderCallbacks,
 * and getReadyLoader picks the entry to act on. Every change is announced through changed(), which
 * posts the notify to the handler, so observers run on the handler's thread even when a callback
 * arrives elsewhere.
 */
package com.cyrelor.base;

import android.os.Handler;

import com.cyrelor.base.loaders.PurchaseManager;
import com.cyrelor.base.net.models.ItemBundle;

import java.util.HashMap;
import java.util.Locale;

/**
 * Purchase state of a bundle: the sku entries known for it and whether the last purchase failed.
 * Observers are told of each change on the handler's thread.
 */
public class ItemState extends LoaderObservable {

    /** The host that runs the purchase and is told when the bundle is owned. */
    public interface ItemCallback {
        void onLoad(ItemState state, LoaderObservable.LoaderCallbacks callback);

        void onReady();
    }

    public final ItemBundle itemBundle;
    /** Set when the last purchase failed. */
    public boolean loading;

    private final Handler handler;
    /**
     * Keyed by lowercased sku id; a null entry may be stored, and getReadyLoader skips it.
     */
    private final HashMap<String, PurchaseManager.SkuEntry> loaders = new HashMap<>();
    private ItemCallback callback;

    public ItemState(Handler handler, ItemBundle itemBundle) {
        this.handler = handler;
        this.itemBundle = itemBundle;
    }

    public void setCallback(ItemCallback callback) {
        this.callback = callback;
    }

    /** Keys are lowercased sku ids. */
    public void putLoader(String sku, PurchaseManager.SkuEntry entry) {
        // Lowercasing with Locale.US keeps keys the same whatever the device locale, e.g. "SKU_A"
        // and "sku_a" share one key.
        loaders.put(sku.toLowerCase(Locale.US), entry);
        changed();
    }

    /**
     * The entry that carries a purchase, else the entry of the bundle's own sku, else null.
     */
    public PurchaseManager.SkuEntry getReadyLoader() {
        for (PurchaseManager.SkuEntry entry : loaders.values()) {
            if (entry != null && entry.hasPurchase()) {
                return entry;
            }
        }
        if (itemBundle == null || itemBundle.skus == null || itemBundle.skus.isEmpty()) {
            return null;
        }
        // The lookup uses resolveSku's result as it is, so it matches a stored entry only when
        // that result is already lowercase.
        return loaders.get(PurchaseManager.resolveSku(itemBundle.id, itemBundle.skus));
    }

    /** Drops the known entries and the error flag. */
    public void reset() {
        loaders.clear();
        loading = false;
        changed();
    }

    /** Asks the host to purchase the bundle. */
    public void load() {
        if (callback == null) {
            return;
        }
        loading = false;
        callback.onLoad(this, new LoaderCallbacks() {
            @Override
            public void onLoadedItem(String id, PurchaseManager.SkuEntry entry) {
                putLoader(id, entry);
                // onReady is posted to the handler after putLoader's own notify post, so observers
                // see the new entry first. callback is checked again because it may be cleared
                // before the post runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onReady();
                        }
                    }
                });
            }

            @Override
            public void onCleared() {
                changed();
            }

            @Override
            public void onFailed() {
                loading = true;
                changed();
            }
        });
    }

    private void changed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setChanged();
                notifyObservers();
            }
        });
    }
}
