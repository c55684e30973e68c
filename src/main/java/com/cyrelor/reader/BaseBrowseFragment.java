/*
 * Subclasses inflate their layout through createView, drive the four views with setState as their
 * loader progresses, and pass taps to handleItemSelected. A tapped item's screen is chosen first
 * by class, testing Video before Link, and then by the lower-cased type string for plain items. An
 * activity is started only when an intent was built.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Link;
import com.cyrelor.base.net.models.Video;
import com.tsunamituna.reader.R;

import java.util.List;
import java.util.Locale;

/**
 * A list of browse items loaded by a loader, with loading, error and empty states. A tapped item
 * opens the screen of its type.
 */
public abstract class BaseBrowseFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<LoadResults.LoadResult> {

    /**
     * Each state shows exactly one of the four views.
     */
    protected enum State {LOADING, LIST, EMPTY_LIST, ERROR}

    protected ListView listView;
    protected View loadingView;
    private View errorView;
    private View emptyView;

    /**
     * Inflates the layout, which holds @android:id/list and the loading, error and empty views.
     */
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
        View view = inflater.inflate(layoutId, container, false);
        // All four ids must be in the layout, since setState calls each view with no null check;
        // the list id is also the one ListFragment looks for.
        listView = (ListView) view.findViewById(android.R.id.list);
        loadingView = view.findViewById(R.id.loading);
        errorView = view.findViewById(R.id.error);
        emptyView = view.findViewById(R.id.empty);
        return view;
    }

    /**
     * Shows the view of the state and hides the others.
     */
    protected void setState(State state) {
        // For example, EMPTY_LIST shows emptyView and hides the list, loading and error views.
        listView.setVisibility(state == State.LIST ? View.VISIBLE : View.GONE);
        loadingView.setVisibility(state == State.LOADING ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state == State.ERROR ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == State.EMPTY_LIST ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the screen for the item's type. A link opens its first url; other types open nothing.
     */
    protected void handleItemSelected(Item item, int type, int position) {
        Activity activity = getActivity();
        // Nothing opens once the fragment is detached, or for an item without a type; the type
        // check applies to every kind, Video and Link included.
        if (activity == null || item.type == null) {
            return;
        }
        Intent intent = null;
        // Video is tested first because it extends Link; in the other order a video would open as
        // a plain link.
        if (item instanceof Video) {
            intent = VideoActivity.newIntent(activity, (Video) item);
        } else if (item instanceof Link) {
            List<String> urls = ((Link) item).urls;
            if (urls != null && !urls.isEmpty()) {
                // ACTION_VIEW hands the url to whichever installed app can view it.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urls.get(0)));
            }
        } else {
            // Locale.US keeps the lowering the same on every device; under a Turkish locale,
            // "SERIES" would lower to a dotless i and match nothing.
            switch (item.type.toLowerCase(Locale.US)) {
                case "series":
                    intent = SeriesActivity.createIntent(activity, item.id);
                    break;
                case "work":
                    intent = WorkActivity.newIntent(activity, item.id);
                    break;
                case "bundle":
                    intent = BundleActivity.newIntent(activity, item.id);
                    break;
                // Both types go to CollectionActivity, which receives item.type as it was, not
                // lowered.
                case "collection":
                case "category":
                    intent = CollectionActivity.newIntent(activity, item.id, item.type, false);
                    break;
            }
        }
        // An unknown type, or a link with no urls, leaves intent null, so the tap does nothing.
        if (intent != null) {
            startActivity(intent);
        }
    }
}
