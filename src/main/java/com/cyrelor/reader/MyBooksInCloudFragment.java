/*
 * Lists the user's purchased cloud books, loaded by CloudBooksLoader under loader id 0 and shown
 * through an ItemListAdapter. While resumed, it observes UserSession and posts refresh to a
 * main-thread handler on each notification. refresh either restarts the loader with the current
 * sortType or shows the not-logged-in view. showResult picks the portrait or landscape item list
 * by the current orientation and switches between the five ViewState views, each faded with
 * animateVisibility. Sort positions come from a child SortOptionsFragment through
 * onPositionSelected and restart the loader in the new direction.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.cyrelor.base.account.UserSession;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.reader.fragments.SortOptionsFragment;
import com.cyrelor.reader.provider.PositionListener;
import com.tsunamituna.reader.R;

import java.util.Observable;
import java.util.Observer;

/**
 * A fragment listing the books the user has purchased in the cloud.
 */
public class MyBooksInCloudFragment extends ListFragment implements LoaderManager.LoaderCallbacks<LoadResults
        .LoadResult>, PositionListener, Observer {

    /**
     * Optional parent set through setMyBooksFragment; when present, it is asked to update its menu
     * after every load result.
     */
    private MyBooksFragment myBooksFragment;

    /**
     * The handler.
     */
    private Handler handler;

    /**
     * The loading view.
     */
    private View loadingView;

    /**
     * The error view.
     */
    private View errorView;

    /**
     * The empty view.
     */
    private View emptyView;

    /**
     * The user not logged in view.
     */
    private View userNotLoggedInView;

    /**
     * The list view.
     */
    private ListView listView;

    /**
     * The adapter.
     */
    private ItemListAdapter adapter;
    /**
     * Holds the child SortOptionsFragment; its visibility is the open or closed state of the sort
     * panel.
     */
    private View sortOptionsView;
    /**
     * Shown together with the sort panel; touching it closes the panel.
     */
    private View clickMask;
    /**
     * 0 for ascending and 1 for descending sortable-name order in CloudBooksLoader; sent on every
     * loader restart.
     */
    private int sortType;

    private static final String TAG = "MyBooksInCloudFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // restore saved instance state
        if (savedInstanceState != null) {
            // Read back under "extra_sort_type", defaulting to 0 when the key or the saved state
            // is absent.
            sortType = savedInstanceState.getInt("extra_sort_type", 0);
        } else {
            sortType = 0;
        }

        View rootView = inflater.inflate(R.layout.fragment_my_books_in_cloud, container, false);

        // find list views
        this.loadingView = rootView.findViewById(R.id.loading);
        this.errorView = rootView.findViewById(R.id.error);
        this.emptyView = rootView.findViewById(R.id.empty);
        this.userNotLoggedInView = rootView.findViewById(R.id.userNotLoggedIn);
        this.listView = (ListView) rootView.findViewById(android.R.id.list);

        sortOptionsView = rootView.findViewById(R.id.sort_options_fragment);
        FragmentManager fragmentManager = getChildFragmentManager();
        // After recreation, the child fragment manager may already hold the sort fragment under
        // this tag. Looking it up first keeps a second one from being added to the same container.
        SortOptionsFragment sortFragment = (SortOptionsFragment) fragmentManager.findFragmentByTag("sort_fragment_id");
        //if the fragment doesn't exist, create it and add it
        if (sortFragment == null) {
            fragmentManager.beginTransaction().add(R.id.sort_options_fragment,
                    new SortOptionsFragment(), "sort_fragment_id").commit();
        }

        clickMask = rootView.findViewById(R.id.click_mask);
        // Consuming every touch on the mask closes the sort panel without passing the touch to the
        // list below.
        clickMask.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                setSortOptionsVisible(false);
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so session notifications arrive only while the
        // fragment is resumed.
        UserSession.getInstance(getActivity()).addObserver(this);
        // Each resume reloads, which also picks up a sign-in or sign-out that happened while
        // paused.
        refresh();

    }

    @Override
    public void onPause() {
        super.onPause();
        UserSession.getInstance(getActivity()).deleteObserver(this);
    }

    public void setMyBooksFragment(MyBooksFragment fragment) {
        this.myBooksFragment = fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sort) {
            setSortOptionsVisible(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created on the main thread, so update can post refresh there whichever thread notifies
        // the observer.
        this.handler = new Handler();

        this.adapter = new ItemListAdapter(getActivity(), false, true, new ItemListAdapter
                .OnItemSelectedListener() {
            @Override
            public void onItemSelected(Item item, int position, int section) {
                openItem(item);
            }
        });
        setListAdapter(this.adapter);

        // The adapter is also the list's RecyclerListener and is told when a row view goes to the
        // recycle pool.
        listView.setRecyclerListener(adapter);

        // let fragment know we have menu items to add
        setHasOptionsMenu(true);
    }


    /**
     * Open item.
     *
     * @param item the item
     */
    private void openItem(Item item) {
        // Types match ignoring case. Series and works are tracked in analytics, bundles open
        // without tracking, and any other type does nothing.
        if (item.type.equalsIgnoreCase("series")) {
            startActivity(SeriesActivity.createIntent(getActivity(), item.id));

            // Analytics
            Analytics.getInstance().trackMyBooksInCloudSeriesSelected(item.id);
        } else if (item.type.equalsIgnoreCase("work")) {
            startActivity(WorkActivity.newIntent(getActivity(), item.id));

            // Analytics
            Analytics.getInstance().trackMyBooksInCloudWorkSelected(item.id);
        } else if (item.type.equalsIgnoreCase("bundle")) {
            startActivity(BundleActivity.newIntent(getActivity(), item.id));
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Posting defers refresh to the handler's thread instead of running it inside the
        // notifier's call.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    public void refresh() {
        Activity activity = getActivity();
        // Nothing happens while the fragment is detached, since the session, loaders and views all
        // need the activity.
        if (activity != null) {
            if (UserSession.getInstance(activity).isLoggedIn()) {
                startLoading();
            } else {
                showState(ViewState.USER_NOT_LOGGED_IN);
            }
        }
    }

    @Override
    public Loader<LoadResults.LoadResult> onCreateLoader(int id, Bundle args) {
        // Shown here as well because a sort choice restarts the loader without going through
        // showState.
        animateVisibility(this.loadingView, true);
        int sortType = 0;
        if (args != null) {
            sortType = args.getInt("extra_sort_type", 0);
        }
        return new CloudBooksLoader(getActivity(), sortType);
    }

    public void showResult(Loader<LoadResults.LoadResult> loader, LoadResults.LoadResult loadResult) {
        // Orientation is read when the result arrives, so a result delivered after rotation gets
        // the list for the new orientation.
        int orientation = getActivity().getResources().getConfiguration().orientation;
        boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        if (loadResult.error == null) {
            adapter.setItems(isPortrait ? loadResult.portraitItems : loadResult.landscapeItems);
            // Emptiness is counted on the portrait list whatever the orientation; a null list
            // counts as 0 and shows the empty view.
            int listSize = loadResult.portraitItems != null ? loadResult.portraitItems.size() : 0;
            if (listSize == 0) {
                showState(ViewState.EMPTY_LIST);
            } else {
                showState(ViewState.LIST);
            }
        } else {
            // A result with an error shows the error view and leaves the adapter's current items
            // in place.
            showState(ViewState.ERROR);
        }
        if (this.myBooksFragment != null) {
            this.myBooksFragment.updateMenu();
        }
    }

    public void onLoadFinished(Loader<LoadResults.LoadResult> loader, LoadResults.LoadResult loadResult) {
        showResult(loader, loadResult);
    }

    @Override
    public void onLoaderReset(Loader<LoadResults.LoadResult> loader) {
        // Drops the reset loader's items so the adapter holds no stale data.
        adapter.setItems(null);
    }

    /**
     * Show state.
     *
     * @param state the state
     */
    private void showState(ViewState state) {
        // Every view is faded out and hidden first, so afterwards only the view for the given
        // state is visible.
        animateVisibility(this.loadingView, false);
        animateVisibility(this.errorView, false);
        animateVisibility(this.emptyView, false);
        animateVisibility(this.listView, false);
        animateVisibility(this.userNotLoggedInView, false);

        switch (state) {
            case LOADING:
                animateVisibility(this.loadingView, true);
                break;
            case LIST:
                animateVisibility(this.listView, true);
                break;
            case EMPTY_LIST:
                animateVisibility(this.emptyView, true);
                break;
            case ERROR:
                animateVisibility(this.errorView, true);
                break;
            case USER_NOT_LOGGED_IN:
                animateVisibility(this.userNotLoggedInView, true);
                break;
        }
    }

    @Override
    public void onPositionSelected(int position) {
        LoaderManager loaderManager = getLoaderManager();

        Bundle args = new Bundle();
        // Positions 2 to 4 log a warning and fall through to case 0, so position 4, for example,
        // reloads ascending. Any other position keeps the current sortType and skips the reload,
        // though the panel still closes.
        switch (position) {
            case 2:
            case 3:
            case 4:
                // unsupported sort types fall back to sorting by title
                Log.w(TAG, "Sort type not supported");
            case 0:
                args.putInt("extra_sort_type", 0);
                this.sortType = 0;
                loaderManager.restartLoader(0, args, this);
                break;
            case 1:
                args.putInt("extra_sort_type", 1);
                this.sortType = 1;
                loaderManager.restartLoader(0, args, this);
                break;
            default:
                break;
        }
        setSortOptionsVisible(false);
    }

    public boolean hideSortOptionsIfShown() {
        // Returns true only if the panel was open and is now closed, so the caller can tell
        // whether it acted.
        if (this.sortOptionsView.getVisibility() == View.VISIBLE) {
            setSortOptionsVisible(false);
            return true;
        }
        return false;
    }

    /**
     * Animate visibility.
     *
     * @param view    the view
     * @param visible the visible
     */
    private void animateVisibility(View view, boolean visible) {
        view.startAnimation(AnimationUtils.loadAnimation(getActivity(), visible ?
                android.R.anim.fade_in : android.R.anim.fade_out));

        // GONE rather than INVISIBLE, so hidden views take no layout space.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSortOptionsVisible(boolean visible) {
        Activity activity = getActivity();
        // Calls made before the views exist or after detaching are ignored.
        if (activity == null || this.sortOptionsView == null) {
            return;
        }

        // The mask is faded to the requested state on every call, before the check below, even
        // when the panel already matches.
        animateVisibility(clickMask, visible);

        boolean shown = this.sortOptionsView.getVisibility() == View.VISIBLE;

        // Returns early when the panel already matches the request, so it is not animated a second
        // time.
        if ((!visible && !shown) || (visible && shown)) {
            return;
        }

        this.sortOptionsView.startAnimation(
                AnimationUtils.loadAnimation(activity, visible ? R
                                .anim.slide_up : R.anim.slide_down)
        );

        this.sortOptionsView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void startLoading() {
        // The loading state is shown before the restart; onCreateLoader then fades the loading
        // view in once more.
        showState(ViewState.LOADING);

        LoaderManager loaderManager = getLoaderManager();

        Bundle args = new Bundle();
        args.putInt("extra_sort_type", this.sortType);
        loaderManager.restartLoader(0, args, this);
    }

    /**
     * One value per view that showState can leave visible.
     */
    private enum ViewState {
        LOADING,
        LIST,
        EMPTY_LIST,
        ERROR,
        USER_NOT_LOGGED_IN,
    }
}
