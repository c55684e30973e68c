package com.cyrelor.reader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyrelor.base.asset.WorkContentStore;
import com.cyrelor.base.dialogs.AsyncDataLoader;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Work;

import java.util.LinkedList;

/**
 * AsyncDataLoader for loading the device books.
 */
public class LocalBooksLoader extends AsyncDataLoader {

    private int sortType;

    @Override
    public Object loadInBackground() {
        return loadResult();
    }

    /**
     * Instantiates a new local books loader.
     *
     * @param context the context
     */
    public LocalBooksLoader(Context context, int sortType) {
        super(context);
        this.sortType = sortType;
    }

    /**
     * Load data.
     */
    public LoadResults.LoadResult loadResult() {
        ConnectivityManager cm =
                (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network gives null and counts as offline. A connection still being set up
        // counts as online.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        // get the works on local device
        LinkedList<Work> all = WorkContentStore.getInstance().getWorksOnDevice();

        // create the collection
        Collection collection;
        // Online, works are grouped under the series they carry. Offline, they are grouped by
        // series data stored in ReaderPrefs. With no works, the first returns null and the second
        // returns a Collection with sections unset.
        if (isConnected) {
            collection = CollectionBuilder.buildSeriesCollection(all, getContext(), sortType);
        }
        else {
            collection = CollectionBuilder.buildGroupedCollection(all, getContext(), sortType);
        }

        // return the results as a LoadResult
        return LoadResults.create(collection, true);
    }
}
