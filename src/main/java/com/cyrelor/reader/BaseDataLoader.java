/*
 * Turns fetched data into a LoadResults.LoadResult and hands it to PostingLoader.deliverResult: a
 * collection becomes portrait and landscape rows, and a Retrofit failure becomes a result that
 * carries only the error.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.dialogs.PostingLoader;
import com.cyrelor.base.net.models.AbstractSlot;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;

import java.util.List;

import retrofit.RetrofitError;

/**
 * Loader of a browse screen: loadData requests the data, and the answer is delivered as a
 * {@link LoadResults.LoadResult}.
 */
public abstract class BaseDataLoader extends PostingLoader<LoadResults.LoadResult> {

    public BaseDataLoader(Context context) {
        super(context);
    }

    protected void deliver(Collection collection, boolean addCheckToken) {
        // addCheckToken marks every row built from this collection as checkable, so its cells can
        // show a check mark in edit mode.
        deliverResult(LoadResults.create(collection, addCheckToken));
    }

    protected void deliverError(RetrofitError error) {
        // Item stays null and both row lists stay empty.
        deliverResult(new LoadResults.LoadResult(error));
    }

    /**
     * One row of a list: a section header when slots is null, else its slots, each holding the
     * item(s) it shows.
     */
    public static class Details extends Item {
        public final List<AbstractSlot> slots;
        public final boolean checkable;

        public Details(List<AbstractSlot> slots, boolean checkable) {
            this.slots = slots;
            this.checkable = checkable;
        }
    }
}
