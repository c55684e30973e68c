/*
 * Shows the logged-in user's subscribed works, loaded by SubscribedWorksLoader through loader 0,
 * together with a subscription message and sort and edit actions. While resumed it observes
 * UserSession, and each notification posts refreshContent to the handler. refreshContent restarts
 * the loader with the current sortType when the user is logged in, and shows the empty state
 * otherwise. A sort choice in onPositionSelected rewrites sortType and restarts the same loader.
 * The edit action toggles the adapter's editing mode and pushes it into the item views now on
 * screen.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrelor.base.Application;
import com.cyrelor.base.account.UserSession;
import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.reader.LoadResults.LoadResult;
import com.cyrelor.reader.provider.PositionListener;
import com.cyrelor.reader.views.GroupingItemView;
import com.cyrelor.reader.views.GroupingView;
import com.tsunamituna.reader.R;

import java.util.Observable;
import java.util.Observer;

public class LibraryFragment extends MyBooksListFragment implements LoaderManager.LoaderCallbacks<LoadResult>, PositionListener, Observer {

    private static final String TAG = "LibraryFragment";

    /**
     * Created in onActivityCreated, which runs before onResume registers this observer, so update
     * always finds it set. Posting through it runs refreshContent on the thread that created the
     * handler rather than on the thread that called update.
     */
    private Handler handler;
    /**
     * Sort order passed to the loader. onPositionSelected only ever stores 0 or 1 here.
     */
    private int sortType;

    @Override
    public void update(Observable observable, Object data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshContent();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On first creation there is no saved state, so the order starts at 0.
        sortType = savedInstanceState != null ? savedInstanceState.getInt("extra_sort_type", 0) : 0;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final TextView messageView = (TextView) view.findViewById(R.id.subscription_message_view);

        final AppProperties p = Application.properties;
        final Resources res = getResources();
        String text = res.getString(R.string.subscription_message_text,
                p.getAppName(), p.getSubscriptionTitle(), p.getSubscriptionLimit());
        messageView.setText(text);
        messageView.setVisibility(View.VISIBLE);

        // The mask returns true for every touch, so a tap on it only hides the sort options and
        // never reaches the views beneath it.
        clickMask = view.findViewById(R.id.click_mask);
        clickMask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setSortOptionsVisible(false);
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is added here and removed in onPause, so session changes trigger reloads
        // only while the fragment is resumed. The direct refreshContent call picks up any change
        // made while it was paused.
        UserSession.getInstance(getActivity()).addObserver(this);
        refreshContent();
    }

    @Override
    public void onPause() {
        super.onPause();
        UserSession.getInstance(getActivity()).deleteObserver(this);
    }

    @Override
    public Loader<LoadResult> onCreateLoader(int id, Bundle args) {
        // A restart from loadLibrary has already shown the loading state, so showLoading runs only
        // when the loading view is not yet visible.
        if(loadingView.getVisibility() != View.VISIBLE) {
            showLoading();
        }
        // This local shadows the field. The order comes from the arguments, which loadLibrary and
        // onPositionSelected fill from the field.
        int sortType = args != null ? args.getInt("extra_sort_type", 0) : 0;
        return new SubscribedWorksLoader(getActivity(), sortType);
    }

    /**
     * Returns whether the options were visible before the call, so the caller can tell whether
     * this call hid anything.
     */
    public boolean hideSortOptionsIfShown() {
        boolean isSortOptionsVisible = sortOptionsView.getVisibility() == View.VISIBLE;
        if(isSortOptionsVisible) {
            setSortOptionsVisible(false);
        }
        return isSortOptionsVisible;
    }

    @Override
    public void onLoaderReset(Loader<LoadResult> loader) {
        // Drops the adapter's items when the loader's data is released, so the list holds no stale
        // results.
        adapter.setItems(null);
    }

    public void refreshContent() {
        final Activity activity = getActivity();
        // With no activity the fragment is detached, and nothing is loaded or shown.
        if(activity != null) {
            final UserSession session = UserSession.getInstance(activity);
            if(session.isLoggedIn()) {
                loadLibrary();
            } else {
                showState(ViewState.EMPTY_LIST);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = false;
        switch (id) {
            case R.id.action_sort : {
                setSortOptionsVisible(true);
                result = true;
                break;
            }
            // The title flips between "done" while editing and "edit" otherwise, and the toolbar
            // is shown only while editing.
            case R.id.action_edit : {
                adapter.toggleEditing();
                final boolean isEditing = adapter.isEditing();
                int res = isEditing ? R.string.action_done : R.string.action_edit;
                CharSequence text = getActivity().getText(res);
                ActivityMenuHelper.setMenuItemTitle(item, text);
                setToolbarVisible(isEditing);
                updateEditState();
                result = true;
                break;
            }
            default : {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    /**
     * Reaches only the rows currently attached to listView, and within them only the children of
     * GroupingView rows. Every such child is cast to GroupingItemView, so any other child type
     * there would throw ClassCastException.
     */
    private void updateEditState() {
        for(int a = 0; a < listView.getChildCount(); ++a) {
            View child = listView.getChildAt(a);
            if(child instanceof GroupingView) {
                GroupingView groupingView = (GroupingView) child;
                for (int i = 0; i < groupingView.getChildCount(); ++i) {
                    GroupingItemView itemView = (GroupingItemView) groupingView.getChildAt(i);
                    if (itemView != null) {
                        itemView.setEditing(adapter.isEditing());
                    }
                }
            }
        }
    }

    private void loadLibrary() {
        showState(ViewState.LOADING);
        Bundle args = new Bundle();
        args.putInt("extra_sort_type", sortType);
        // restartLoader drops any existing loader 0 and calls onCreateLoader again with these
        // arguments, so the new sort type takes effect.
        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public void onPositionSelected(int sortType) {
        LoaderManager lm = getLoaderManager();
        Bundle args = new Bundle();
        // Cases 2, 3 and 4 have no break, so after the warning they fall into case 0. For example,
        // onPositionSelected(3) logs, sets sortType to 0 and restarts with order 0. A value
        // outside 0 to 4 restarts nothing.
        switch (sortType) {
            // unsupported sort types fall back to the default order
            case 2 :
            case 3 :
            case 4 : {
                Log.w(TAG, "Sort type not supported");
            }
            case 0 : {
                args.putInt("extra_sort_type", 0);
                this.sortType = 0;
                lm.restartLoader(0, args, LibraryFragment.this);
                break;
            }
            case 1 : {
                args.putInt("extra_sort_type", 1);
                this.sortType = 1;
                lm.restartLoader(0, args, LibraryFragment.this);
                break;
            }
        }
        // Runs for every value, including those that reload nothing.
        setSortOptionsVisible(false);
    }
}
