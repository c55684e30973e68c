/*
 * Drives a grouped My Books list. Loader 0's result fills an ItemListAdapter, and showState hides
 * the loading, error, empty, list and not-logged-in views before showing the one for the new
 * state. A tap on an item opens a series or the reader, or in edit mode toggles its selection. The
 * trash button then deletes the selected series or works and restarts loader 0 so the list
 * reloads. A child SortOptionsFragment is attached once under a fixed tag, and its container
 * slides in and out together with a click mask. The view fields are filled in onCreateView and
 * onViewCreated before onActivityCreated builds the adapter, so listView is set when the recycler
 * listener is attached.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cyrelor.base.asset.WorkContentStore;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.fragments.SortOptionsFragment;
import com.cyrelor.reader.provider.PositionListener;
import com.cyrelor.reader.views.GroupingItemView;
import com.cyrelor.reader.views.GroupingView;
import com.tsunamituna.reader.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base list for the My Books screens. Loader 0 delivers a LoadResults.LoadResult to
 * onDataLoaded. Concrete subclasses must supply onCreateLoader.
 */
public abstract class MyBooksListFragment
    extends ListFragment
    implements LoaderManager.LoaderCallbacks<LoadResults.LoadResult>,
               PositionListener
{

    /**
     * Created in onActivityCreated and null until then, which is why setEditMode checks it before
     * use.
     */
    protected ItemListAdapter adapter;

    /**
     * Set in onViewCreated. setViewVisible skips a null view, but setContentVisible and
     * showLoading use loadingView, emptyView and listView directly.
     */
    protected View loadingView;
    private View errorView;
    protected View emptyView;
    protected ListView listView;
    protected View notLoggedInView;
    /**
     * Starts hidden and is shown only through setToolbarVisible, which fades it in and out
     * together with trashButton.
     */
    protected LinearLayout toolbar;
    protected ImageView trashButton;
    /**
     * Looked up in onCreateView rather than onViewCreated, and shown or hidden along with the sort
     * options panel.
     */
    protected View clickMask;

    /**
     * Optional parent. When it is set, each successful load and each deletion calls its
     * updateMenu.
     */
    protected MyBooksFragment myBooksFragment;

    /**
     * Holds the SortOptionsFragment. Its current visibility decides whether setSortOptionsVisible
     * plays a slide animation.
     */
    protected View sortOptionsView;

    /**
     * All results go through onDataLoaded, which is public so it can be overridden or called
     * directly.
     */
    @Override
    public void onLoadFinished(Loader<LoadResults.LoadResult> loader, LoadResults.LoadResult result) {
        onDataLoaded(loader, result);
    }

    /**
     * The adapter keeps the last items it was given; nothing is cleared on reset.
     */
    @Override
    public void onLoaderReset(Loader<LoadResults.LoadResult> loader) {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader with id 0 reconnects to an existing loader after a configuration change and
        // only asks the subclass's onCreateLoader when none exists.
        getLoaderManager().initLoader(0, null, this);

        // Each row tap reaches onItemClicked with the group and child positions of the tapped
        // item.
        adapter = new ItemListAdapter(getActivity(),
                                      false,
                                      true,
                                      new ItemListAdapter.OnItemSelectedListener() {
                                          @Override
                                          public void onItemSelected(Item item, int groupPosition, int childPosition) {
                                              onItemClicked(item, groupPosition, childPosition);
                                          }
                                      });

        setListAdapter(adapter);
        // The adapter is told when list rows are scrapped for reuse.
        listView.setRecyclerListener(adapter);

        getLoaderManager().initLoader(0, null, this);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_books_on_device, container, false);

        int sortType = 0;
        if (savedInstanceState != null)
            sortType = savedInstanceState.getInt("extra_sort_type", 0);

        // The child fragment manager restores the sort fragment after a configuration change.
        // Looking it up by tag first keeps a second copy from being added on top of it.
        FragmentManager fragmentManager = getChildFragmentManager();
        SortOptionsFragment fragment = (SortOptionsFragment)fragmentManager.findFragmentByTag("sort_fragment_id");
        if (fragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            fragment = new SortOptionsFragment();
            transaction.add(R.id.sort_options_fragment, fragment, "sort_fragment_id");
            // The commit is asynchronous, so the fragment is attached to
            // R.id.sort_options_fragment after this method returns.
            transaction.commit();
        }

        clickMask = view.findViewById(R.id.click_mask);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingView = view.findViewById(R.id.loading);
        notLoggedInView = view.findViewById(R.id.userNotLoggedIn);
        listView = (ListView) view.findViewById(android.R.id.list);
        errorView = view.findViewById(R.id.error);
        emptyView = view.findViewById(R.id.empty);

        sortOptionsView = view.findViewById(R.id.sort_options_fragment);

        toolbar = (LinearLayout) view.findViewById(R.id.toolbar);
        // Hidden until edit mode is turned on.
        toolbar.setVisibility(View.GONE);

        trashButton = (ImageView) view.findViewById(R.id.trashcan);
        trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loop walks a copy, so deselectItem inside it cannot change the map being
                // iterated.
                HashMap<String, Item> selected = new HashMap<>(adapter.getSelectedItems());
                for (Map.Entry<String, Item> entry : selected.entrySet()) {
                    final String key = entry.getKey();
                    adapter.deselectItem(key);

                    final Item item = entry.getValue();

                    // Items whose type is neither "series" nor "work" are deselected and tracked
                    // but not deleted.
                    switch(item.type) {
                        // A series is removed only after the user confirms. The dialog returns at
                        // once, so the loop carries on with the other items while it is open.
                        // Cancel leaves the series deselected and in place.
                        case "series":
                            ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), R.style.Theme_Cyrelor_Dialog);
                            new AlertDialog.Builder(context)
                                .setTitle(R.string.warning)
                                .setMessage(R.string.delete_Series_warning_message)
                                .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The cast relies on the type string "series" meaning the
                                        // item is a Series.
                                        WorkContentStore.getInstance().deleteSeries((Series) item);
                                        // The restart drops the cached result and loads afresh, so
                                        // the deleted entries leave the list.
                                        getLoaderManager().restartLoader(0, null, MyBooksListFragment.this);
                                        if (myBooksFragment != null)
                                            myBooksFragment.updateMenu();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .create().show();

                            break;
                        // A work is deleted without confirmation. Each deleted work restarts the
                        // loader, so three selected works restart it three times.
                        case "work":
                            WorkContentStore.getInstance().deleteWork(item.id);
                            getLoaderManager().restartLoader(0, null, MyBooksListFragment.this);
                            if (myBooksFragment != null)
                                myBooksFragment.updateMenu();

                            break;
                    }

                    // Tracked for every selected item as it is processed, including a series whose
                    // dialog has not been answered yet.
                    Analytics.getInstance().trackMyBooksWorkRemove(item.id);
                }
            }
        });
    }

    /** Enters or leaves edit mode; leaving it drops the selection. */
    public void setEditMode(boolean editing) {
        // The change is applied only when the state differs, so repeating a call with the same
        // value does nothing and the toolbar is not animated twice.
        if (adapter != null && adapter.isEditing() != editing) {
            adapter.toggleEditing();
            setToolbarVisible(editing);
        }
    }

    public void setMyBooksFragment(MyBooksFragment myBooksFragment) {
        this.myBooksFragment = myBooksFragment;
    }

    /**
     * Hides the loading spinner and sets the visibility of the fragment's work content
     * @param visible if 'true' it will show the list,
     *                if 'false' it will show the empty view.
     */
    protected void setContentVisible(boolean visible) {
        Activity a = getActivity();

        loadingView.startAnimation(AnimationUtils.loadAnimation(a, android.R.anim.fade_out));
        loadingView.setVisibility(View.GONE);

        if (visible) {
            emptyView.startAnimation(AnimationUtils.loadAnimation(a, android.R.anim.fade_out));
            emptyView.setVisibility(View.GONE);

            listView.startAnimation(AnimationUtils.loadAnimation(a, android.R.anim.fade_in));
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyView.startAnimation(AnimationUtils.loadAnimation(a, android.R.anim.fade_in));
            emptyView.setVisibility(View.VISIBLE);

            listView.startAnimation(AnimationUtils.loadAnimation(a, android.R.anim.fade_out));
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Only the loading, empty and list views are changed; the error and not-logged-in views keep
     * their current visibility.
     */
    protected void showLoading() {
        Activity a = getActivity();

        loadingView.startAnimation(AnimationUtils.loadAnimation(a, android.R.anim.fade_in));
        loadingView.setVisibility(View.VISIBLE);

        emptyView.startAnimation(AnimationUtils.loadAnimation(a, android.R.anim.fade_out));
        emptyView.setVisibility(View.GONE);

        listView.startAnimation(AnimationUtils.loadAnimation(a, android.R.anim.fade_out));
        listView.setVisibility(View.GONE);
    }

    protected void setToolbarVisible(boolean visible) {
        Activity a = getActivity();

        if(visible){
            toolbar.startAnimation(AnimationUtils.loadAnimation(a, android.R.anim.fade_in));
            toolbar.setVisibility(View.VISIBLE);

            trashButton.startAnimation(AnimationUtils.loadAnimation(a, android.R.anim.fade_in));
            trashButton.setVisibility(View.VISIBLE);
        }else{
            toolbar.startAnimation(AnimationUtils.loadAnimation(a, android.R.anim.fade_out));
            toolbar.setVisibility(View.GONE);

            trashButton.startAnimation(AnimationUtils.loadAnimation(a, android.R.anim.fade_out));
            trashButton.setVisibility(View.GONE);
        }
    }

    /**
     * In edit mode a tap toggles selection and refreshes only that one child view. Otherwise the
     * item's type picks the activity, and any other type is ignored.
     */
    private void onItemClicked(Item item, int groupPosition, int childPosition) {
        if (adapter.isEditing()) {
            adapter.toggleSelection(item, groupPosition, childPosition);
            updateItemSelection(groupPosition, childPosition);
        } else {
            Intent intent;
            switch (item.type) {
                case "series":
                    Series series = (Series) item;
                    intent = SeriesActivity.createIntent(getActivity(), series.id);
                    startActivity(intent);
                    // The analytics call gets the same intent that was just started.
                    Analytics.getInstance().trackSeriesBrowse(item.id,intent);
                    break;
                case "work":
                    Work work = (Work) item;
                    // The work's reading direction is passed to the reader along with its id.
                    intent = ReaderActivity.createIntent(getActivity(), work.id, work.rightToLeft);
                    startActivity(intent);
                    Analytics.getInstance().trackMyBooksWorkRead(item.id);
                    break;
            }
        }
    }

    /**
     * Each list row is a GroupingView holding several items. The group's index among the visible
     * rows is groupPosition minus the first visible position: with group 7 and first visible row
     * 5, the child at index 2 is updated. A row that is off screen gives null, fails the
     * instanceof test, and is left alone.
     */
    private void updateItemSelection(int groupPosition, int childPosition) {
        boolean isItemSelected = adapter.isSelected(groupPosition, childPosition);
        int position = groupPosition - listView.getFirstVisiblePosition();
        View view = listView.getChildAt(position);
        if (view instanceof GroupingView) {
            GroupingView groupView = (GroupingView) view;
            // childPosition is used directly as the index among the group view's children.
            GroupingItemView child = (GroupingItemView)groupView.getChildAt(childPosition);
            if (child != null) {
                child.setEditingModeSelected(isItemSelected);
                child.invalidate();
            }
        }
    }

    /**
     * Separate portrait and landscape item lists come with each result, and the current
     * orientation picks which one the adapter shows. On error the error view is shown and the
     * adapter keeps its previous items.
     */
    public void onDataLoaded(Loader<LoadResults.LoadResult> loader, LoadResults.LoadResult result) {
        int orientation = getActivity().getResources().getConfiguration().orientation;
        // Any orientation other than portrait, such as undefined, uses the landscape list.
        boolean isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT) ? true : false;

        if (result.error == null) {
            List<Item> list;
            if (isPortrait)
                list = result.portraitItems;
            else
                list = result.landscapeItems;

            // The items are set before the state switch, so the list already has its data when it
            // fades in.
            adapter.setItems(list);

            if (result.portraitItems.size() == 0) {
                showState(ViewState.EMPTY_LIST);
            } else {
                showState(ViewState.LIST);
                // This additionally hides the loading and empty views with fade animations and
                // fades the list in.
                setContentVisible(true);
            }

            // The parent's menu is refreshed after each successful load, whether the list is empty
            // or not.
            if (myBooksFragment != null)
                myBooksFragment.updateMenu();
        } else {
            showState(ViewState.ERROR);
        }
    }

    /**
     * Each state maps to exactly one of the five views in showState.
     */
    protected enum ViewState {
        LOADING,
        LIST,
        EMPTY_LIST,
        ERROR,
        USER_NOT_LOGGED_IN
    }

    /**
     * All five views are hidden first, so after the call at most the one matching view is visible.
     * A null view is skipped.
     */
    protected void showState(ViewState state) {
        setViewVisible(loadingView, false);
        setViewVisible(errorView, false);
        setViewVisible(emptyView, false);
        setViewVisible(listView, false);
        setViewVisible(notLoggedInView, false);

        switch (state) {
            case LOADING:
                setViewVisible(loadingView, true);
                break;
            case ERROR:
                setViewVisible(errorView, true);
                break;
            case LIST:
                setViewVisible(listView, true);
                break;
            case EMPTY_LIST:
                setViewVisible(emptyView, true);
                break;
            case USER_NOT_LOGGED_IN:
                setViewVisible(notLoggedInView, true);
                break;
        }
    }

    private void setViewVisible(View v, boolean visible) {
        if (v == null) {
            return;
        }

        // The fade animation plays on every call, even when the view already has the requested
        // visibility.
        v.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                visible ? android.R.anim.fade_in : android.R.anim.fade_out));
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * This does nothing while detached or before onViewCreated has found the container.
     */
    public void setSortOptionsVisible(final boolean visible) {
        Activity activity = getActivity();
        if (activity != null && sortOptionsView != null) {
            // The click mask follows the request before the early returns, so it is updated even
            // when the panel is already in the requested state.
            setViewVisible(clickMask, visible);

            // These two checks keep the slide animation from replaying on a panel that is already
            // in place. An INVISIBLE panel passes both checks and is animated.
            if (!visible && sortOptionsView.getVisibility() == View.GONE) {
                return;
            }

            if (visible && sortOptionsView.getVisibility() == View.VISIBLE) {
                return;
            }

            sortOptionsView.startAnimation(AnimationUtils.loadAnimation(activity,
                    visible ? R.anim.slide_up : R.anim.slide_down));
            sortOptionsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
