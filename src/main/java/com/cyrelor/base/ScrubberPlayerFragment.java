/*
 * A reader fragment that adds a page scrubber strip. It fills the strip from the loaded manifest,
 * tracks per-page download readiness, and jumps to a page when an item is tapped.
 * onCreateOptionsMenu starts a loader that reads the work's stored data off the main thread;
 * bindWork then records the work and its motion flag. Showing and hiding the overlay are extended
 * to refill the strip and report analytics. After each page loads without error, the strip's
 * neighbours are updated from the history and the page chain.
 */
package com.cyrelor.base;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.asset.BundleDocument;
import com.cyrelor.base.asset.BundleManifest;
import com.cyrelor.base.asset.WorkContentStore;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.dialogs.AsyncDataLoader;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.ScrubberView;

import java.io.IOException;
import java.util.HashMap;

public class ScrubberPlayerFragment extends ReaderFragment {

    private ScrubberView scrubber;
    /**
     * Set by bindWork from the loader result; stays null until a load succeeds.
     */
    public Work work;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Points the inherited downloader field at the shared WorkContentStore before the base
        // class binds the views.
        pageDownloader = WorkContentStore.getInstance();

        final View view = inflater.inflate(R.layout.fragment_scrubber_player, container, false);

        final View controls = view.findViewById(R.id.fullscreen_content_controls);
        scrubber = (ScrubberView)view.findViewById(R.id.scrubber);

        super.bindViews(view, controls);

        // Tapping a strip item jumps straight to that item's page.
        scrubber.setOnItemClickListener(new ScrubberView.OnItemClickListener() {
            @Override
            public void onItemClick(BundleManifest.ReadyWatcher item) {
                onScrubberItemClicked(item);
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        final Activity activity = getActivity();
        final LoaderManager loaderManager = getLoaderManager();
        final WorkContentStore store = WorkContentStore.getInstance();

        // initLoader reuses an existing loader with id 2 instead of creating a new one. When the
        // menu is built again the data is not reloaded: the callbacks are replaced, and a result
        // that has already finished is delivered again.
        loaderManager.initLoader(2, null, new LoaderManager.LoaderCallbacks<Work>() {
            @Override
            public Loader<Work> onCreateLoader(int id, Bundle args) {
                // The loader captures workId at creation. Because the loader is reused, a later
                // change to workId does not reach it.
                return new WorkLoader(activity, workId, store);
            }

            @Override
            public void onLoadFinished(Loader<Work> loader, Work data) {
                deliverWork(loader, data);
            }

            public void deliverWork(Loader<Work> loader, Work data) {
                bindWork(data);
            }

            @Override
            public void onLoaderReset(Loader<Work> loader) {

            }
        });
    }

    protected void bindWork(Work data) {
        // A failed load yields null and leaves the earlier work and motion flag untouched.
        if(null == data)
            return;
        work = data;
        // A work with no features object counts as not a motion book.
        motionBook = data.features != null && data.features.motion;
    }


    /**
     * Static, so it holds no reference to the fragment while it loads in the background.
     */
    private static final class WorkLoader extends AsyncDataLoader<Work> {

        final String workId;
        final WorkContentStore store;

        public WorkLoader(Context context, String workId, WorkContentStore store) {
            super(context);
            this.workId = workId;
            this.store = store;
        }

        @Override
        public Work loadInBackground() {
            return loadWork();
        }

        public Work loadWork() {
            try {
                // Only IOException is caught, logged and turned into a null result; other
                // exceptions propagate out of the loader.
                return store.loadWork(workId);
            } catch (IOException e) {
                Log.w("ScrubberPlayerFragment", "work data load failed", e);
            }
            return null;
        }
    }

    private void onScrubberItemClicked(BundleManifest.ReadyWatcher item) {
        // The overlay controller is prepared before the crossfade load of the tapped page begins.
        overlayController.prepare();
        loadPage(item.pageId, TransitionType.CROSSFADE);
    }

    @Override
    protected boolean showOverlay() {
        // The strip is refilled and the raise counted only when the base class reports that it
        // showed the overlay.
        if(super.showOverlay()) {
            scrubber.populate(WorkContentStore.getInstance());

            // report reading menu raised to the analytics service
            Analytics.getInstance().trackReadingMenusRaise();

            return true;
        }
        return false;
    }

    @Override
    protected boolean hideOverlay() {
        // The lowering is counted only when the base class reports that it hid the overlay.
        if(super.hideOverlay()) {

            // report reading menu lowered to the analytics service
            Analytics.getInstance().trackReadingMenusLower();

            return true;
        }
        return false;
    }

    @Override
    protected void onScriptLoaded(BundleManifest script) {
        // The base class handles the script first, even when it failed.
        super.onScriptLoaded(script);

        // Bail if failed to load
        if(null != script.getError())
            return;

        final Activity activity = getActivity();

        if(null == activity)
            return;

        // Each watcher tracks one page's readiness, and the same watchers are handed to the strip.
        final HashMap<String, BundleManifest.ReadyWatcher> pages = script.getAssetWatchers();
        final AssetProvider.LoadStatus ds = WorkContentStore.getInstance().getStatus(workId);

        // Without a download status for this work, the watchers cannot be resolved. The failure is
        // logged, shown and reported, and the strip keeps its earlier items.
        if(null == ds) {
            Log.e("ScrubberPlayerFragment", "onScriptLoadFinished: no downloadStatus, something is not right workId="+workId);
            Toast.makeText(activity, R.string.error_page_load, Toast.LENGTH_LONG).show();
            Analytics.getInstance().trackPageLoadFailed("no-download-status", null);
            return;
        }

        // A complete download marks every page ready at once. Otherwise each watcher is registered
        // with the status, so it is told when its page arrives.
        if(ds.getState() == AssetProvider.LoadStatus.LoadState.COMPLETE) {
            for(BundleManifest.ReadyWatcher p : pages.values()) {
                p.setDone(true);
            }
        } else {
            for(BundleManifest.ReadyWatcher p : pages.values()) {
                ds.watchPage(p.pageId, p);
            }
        }

        // Lays out the strip using the inherited script field's linear flag and the reading
        // direction.
        scrubber.setScrubberItems(pages, this.script.isLinear(), rightToLeft);
    }

    @Override
    protected void onPageLoaded(BundleDocument pd) {
        super.onPageLoaded(pd);

        // Bail if failed to load
        if(null != pd.getError())
            return;

        // Neighbours come from this work's first page, the reading history and the loaded page's
        // chain. They are refreshed only after a page loads without error.
        scrubber.setNeighbors(workId, script.getFirstPageId(), history, pageData.getPageChain());
    }

    @Override
    protected Intent createShareIntent() {
        return null;
    }
}
