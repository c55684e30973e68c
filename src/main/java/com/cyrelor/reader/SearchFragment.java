/*
 * Shows search results in a list and is driven by a SearchView that the host hands in. onCreate
 * restores the query, and onActivityCreated sets up the adapter and starts loader 0.
 * onCreateLoader returns an ItemLoader for the configured search collection while the listener
 * reports search as active, and otherwise a SearchLoader for the current query. Submitting a query
 * marks search inactive and reloads, reusing the SearchLoader when one exists. SearchStateListener
 * carries the active flag shared between host and fragment.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.Loader;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.reader.LoadResults.LoadResult;
import com.tsunamituna.reader.R;


public class SearchFragment extends BaseBrowseFragment {

    private String query;
    private ItemListAdapter adapter;
    /**
     * Stays null until onCreateLoader takes the search branch. After that, a submit reuses this
     * loader instead of restarting loader 0.
     */
    private SearchLoader searchLoader;
    private SearchView searchView;
    private SearchStateListener listener;

    @Override
    @SuppressLint("RestrictedApi")
    public void onLoadFinished(Loader<LoadResult> loader, LoadResult data) {
        showLoaderResult(loader, data);
    }

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // Saved state takes precedence over the arguments, even when the saved query is null.
        if(savedInstanceState != null) {
            query = savedInstanceState.getString(SearchManager.QUERY);
        } else if (args != null) {
            query = args.getString(SearchManager.QUERY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_browse);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list starts in the empty state before any result arrives.
        setState(State.EMPTY_LIST);
        final Activity activity = getActivity();
        adapter = new ItemListAdapter(activity, false, false, new ItemListAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Item item, int type, int position) {
                onItemClicked(item, type, position);
            }
        });
        setListAdapter(adapter);
        // The adapter is also the list's recycler listener, so it is told when rows are recycled.
        listView.setRecyclerListener(adapter);

        // The fragment's own loader manager, the one a submit restarts.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under SearchManager.QUERY, the key onCreate reads back.
        outState.putString(SearchManager.QUERY, query);
    }

    @Override
    public Loader<LoadResult> onCreateLoader(int id, Bundle args) {
        if(loadingView.getVisibility() != View.VISIBLE) {
            setState(State.LOADING);
        }

        // With no listener, or with search inactive, a SearchLoader is built for the current
        // query, which may be null on the first load.
        if(listener != null && listener.isSearchActive()) {
            return new ItemLoader(getActivity(), Application.properties.getSearchId(), Application.properties.getRootType());
        } else {
            searchLoader = new SearchLoader(getActivity(), query);
            return searchLoader;
        }
    }

    @SuppressLint("RestrictedApi")
    public void showLoaderResult(Loader<LoadResult> loader, LoadResult result) {
        final Resources res = getActivity().getResources();
        // The orientation picks which list the adapter shows, but emptiness is always judged on
        // portraitItems, whichever list was shown.
        final boolean isPortrait = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (result.error == null) {
            adapter.setItems(isPortrait ? result.portraitItems : result.landscapeItems);
            if (result.portraitItems.size() == 0) {
                setState(State.EMPTY_LIST);
            } else {
                setState(State.LIST);
            }
        } else {
            setState(State.ERROR);
        }

        // Focus is cleared only when a listener exists and reports search as inactive, which is
        // the state a submit leaves it in.
        if(searchView != null && listener != null && !listener.isSearchActive()) {
            searchView.clearFocus();
        }
    }

    @Override
    public void onLoaderReset(Loader<LoadResult> loader) {
        adapter.setItems(null);
    }

    public void setSearchView(SearchView searchView) {
        // A null view, or a call while the fragment is not added, is ignored.
        if(searchView != null && isAdded()) {
            this.searchView = searchView;
            this.searchView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.app_text_search_bar_color));
            this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Log.i("SearchFragment", "onQueryTextSubmit = " + query);
                    SearchFragment.this.query = query;
                    if(listener != null) {
                        listener.setSearchActive(false);
                    }
                    // When no SearchLoader exists yet, for example because loader 0 is an
                    // ItemLoader, loader 0 is created or restarted. With the listener now
                    // reporting search as inactive, onCreateLoader returns a SearchLoader for the
                    // new query.
                    if(searchLoader == null) {
                        LoaderManager lm = getLoaderManager();
                        if (lm.getLoader(0) == null) {
                            lm.initLoader(0, null, SearchFragment.this);
                        } else {
                            lm.restartLoader(0, null, SearchFragment.this);
                        }
                    } else {
                        // An existing loader is updated in place: it takes the new query, and
                        // forceLoad runs a new request.
                        searchLoader.setQuery(query);
                        searchLoader.forceLoad();
                    }
                    // The loading state is shown at once, without waiting for onCreateLoader.
                    setState(State.LOADING);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    Log.v("SearchFragment", "onQueryTextChange = " + newText);
                    // Returning false leaves typing to the SearchView's default handling, so no
                    // search starts until submit.
                    return false;
                }
            });
            if(query != null) {
                // Passing true submits the restored query, which runs onQueryTextSubmit and
                // reloads the results.
                this.searchView.setQuery(query, true);
            }

        }
    }

    protected void onItemClicked(Item item, int type, int position) {
        handleItemSelected(item, type, position);
        // The selection is tracked after it has been handled.
        Analytics.getInstance().trackItemSelected(item.id, item.type);
    }

    public void setListener(SearchStateListener listener) {
        this.listener = listener;
    }

    public interface SearchStateListener {
        void setSearchActive(boolean isActive);
        boolean isSearchActive();
    }
}
