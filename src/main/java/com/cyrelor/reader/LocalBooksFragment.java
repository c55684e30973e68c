/*
 * Shows the books stored on the device, loaded by a LocalBooksLoader under loader id 0. onResume,
 * refresh and a sort choice each restart that loader with the current sortType under
 * "extra_sort_type", and onCreateLoader reads it back, defaulting to 0. A sort-options panel opens
 * from the menu and closes when the click mask is touched or a position arrives through
 * onPositionSelected. The edit action toggles the adapter's editing mode and pushes it to the item
 * views already on screen.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.base.account.UserSession;
import com.cyrelor.reader.provider.PositionListener;
import com.cyrelor.reader.views.GroupingItemView;
import com.cyrelor.reader.views.GroupingView;
import com.tsunamituna.reader.R;

/**
 * A fragment listing the books stored on the device.
 */
public class LocalBooksFragment
        extends MyBooksListFragment
        implements LoaderManager.LoaderCallbacks<LoadResults.LoadResult>, PositionListener {

    /**
     * 0 sorts ascending and 1 descending by sortable name, once passed through LocalBooksLoader to
     * CollectionBuilder; it is kept so each reload uses the last choice.
     */
    private int sortType;

    private static final String TAG = "LocalBooksFragment";

    //***********************************************************************************************
    // Lifecycle Methods
    //***********************************************************************************************


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The sort choice survives recreation only if the saved state carries this key;
            // otherwise it starts at 0.
            sortType = savedInstanceState.getInt("extra_sort_type", 0);
        } else {
            sortType = 0;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The subscription message view from the shared layout is never shown on this screen.
        view.findViewById(R.id.subscription_message_view).setVisibility(View.GONE);

        clickMask = view.findViewById(R.id.click_mask);
        // Returning true consumes the touch, so it closes the sort panel without reaching the
        // views beneath the mask.
        clickMask.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                setSortOptionsVisible(false);
                return true;
            }
        });
        sortOptionsView = view.findViewById(R.id.sort_options_fragment);
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle args = new Bundle();
        args.putInt("extra_sort_type", this.sortType);
        // restartLoader discards any previous loader, so every resume reloads the device books
        // with the current sortType.
        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public Loader<LoadResults.LoadResult> onCreateLoader(int id, Bundle args) {
        // refresh already shows the loading state before restarting, so this only acts when
        // creation comes from onResume or a sort choice.
        if (this.loadingView.getVisibility() != View.VISIBLE) {
            showLoading();
        }
        int sortType = 0;
        if (args != null) {
            sortType = args.getInt("extra_sort_type", 0);
        }
        return new LocalBooksLoader(getActivity(), sortType);
    }

    @Override
    public void onLoaderReset(Loader<LoadResults.LoadResult> loader) {
        adapter.setItems(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_edit:
                // The menu title, the toolbar and the visible item views all read the adapter's
                // editing flag, so the toggle must come first.
                this.adapter.toggleEditing();
                ActivityMenuHelper.setMenuItemTitle(item,
                        getActivity().getText(this.adapter.isEditing() ? R.string.action_done:R.string.action_edit));
                setToolbarVisible(this.adapter.isEditing());
                updateEditingState();
                return true;
            case R.id.action_sort:
                setSortOptionsVisible(true);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void refresh() {
        Activity activity = getActivity();
        if (activity != null) {
            if (UserSession.getInstance(activity).isLoggedIn()) {
                showState(ViewState.LOADING);

                LoaderManager loaderManager = getLoaderManager();

                Bundle args = new Bundle();
                args.putInt("extra_sort_type", this.sortType);
                loaderManager.restartLoader(0, args, this);
            } else {
                showState(ViewState.USER_NOT_LOGGED_IN);
            }
        }
    }

    private void updateEditingState() {
        // iterate through each item view and set the editing state
        for (int i = 0; i < listView.getChildCount(); ++i) {
            View view = listView.getChildAt(i);
            if ((view instanceof GroupingView)) {
                GroupingView groupingView = (GroupingView)view;
                for (int j = 0; j < groupingView.getChildCount(); ++j) {
                    GroupingItemView itemView = (GroupingItemView)groupingView.getChildAt(j);
                    if (itemView != null) {
                        // update the working state
                        itemView.setEditing(this.adapter.isEditing());
                    }
                }
            }
        }
    }

    @Override
    public void onPositionSelected(int position) {
        LoaderManager loaderManager = getLoaderManager();

        Bundle args = new Bundle();
        // Positions 2 to 4 log a warning and fall through to case 0, so position 3, for example,
        // reloads with sortType 0. Any position outside 0 to 4 leaves sortType and the list
        // unchanged, but the panel still closes.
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
        // Returns true only when the panel was open and has now been closed, so the caller knows
        // the input was used.
        if (this.sortOptionsView.getVisibility() == View.VISIBLE) {
            setSortOptionsVisible(false);
            return true;
        } else {
            return false;
        }
    }
}
