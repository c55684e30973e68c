/*
 * Renders a series screen and lets the user sort, filter and switch between list and grid layouts
 * of its episodes. bindSeries clears earlier content, inflates header, description, episode
 * section header, recycler and empty-state views into the content column, and wires two bottom
 * sheets. Their radio groups call onPositionSelected or filterEpisodes and then report the chosen
 * code to the fragment through SortFilterListener. Sorting and filtering rework visibleEpisodes in
 * place, drawing on allEpisodes, and hand it to both adapters, which were built on that same list.
 * setViewState fades between loading, error and content views, and onMeasure narrows and centres
 * the content column.
 */
package com.cyrelor.reader.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.BestSizeFinder;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.loaders.PurchaseManager;
import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.reader.Application;
import com.cyrelor.reader.SeriesFragment;
import com.cyrelor.reader.adapters.WorkGridAdapter;
import com.cyrelor.reader.adapters.WorkListAdapter;
import com.cyrelor.reader.blur.BlurBackgroundTask;
import com.cyrelor.reader.provider.PositionListener;
import com.tsunamituna.reader.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Timer;

public class SeriesFragmentView extends CoordinatorLayout implements PositionListener, SeriesEpisodeSectionHeaderView.SortAndFilterListener {
    public static final String TAG = SeriesFragmentView.class.getSimpleName();
    /**
     * Each state maps to one of the loading, error or content views that setViewState fades in.
     */
    public enum ViewState {
        LOADING,
        CONTENT,
        ERROR
    }

    private LinearLayout contentLayout;
    /**
     * Layout params of contentLayout, cached on the first bind; onMeasure rewrites their width on
     * every pass and does nothing while they are still null.
     */
    private FrameLayout.LayoutParams contentLayoutParams;
    private View loadingView;
    private SeriesHeaderView headerView;
    private SeriesDescriptionView descriptionView;
    private SeriesEpisodeSectionHeaderView episodeSectionHeaderView;
    private ImageView coverView;
    private View errorView;

    private WorkListAdapter listAdapter;
    private WorkGridAdapter gridAdapter;
    private SeriesRecyclerView recyclerView;
    private RadioGroup sortRadioGroup;
    private RadioGroup filterRadioGroup;
    /**
     * Episodes currently shown, in display order; both adapters are built on this one instance, so
     * it is cleared, refilled and sorted in place rather than replaced.
     */
    private LinkedList<WorkDownloader> visibleEpisodes;
    /**
     * Unfiltered episode list passed to bindSeries; filterEpisodes and the editor sort refill
     * visibleEpisodes from it and never change it.
     */
    private LinkedList<WorkDownloader> allEpisodes;
    private final Resources resources = getResources();
    /**
     * Holds the pending cover-blur task; scheduleCoverBlur cancels it before making a new one, so
     * only the latest cover is blurred.
     */
    private Timer timer;
    private BottomSheetBehavior sortSheetBehavior;
    private BottomSheetBehavior filterSheetBehavior;
    private NestedScrollView sortSheet;
    private NestedScrollView filterSheet;
    /**
     * Overlay shown while a sheet is open; its touch listener swallows every touch and collapses
     * any expanded sheet.
     */
    private View clickMask;
    /**
     * Last filter code passed to filterEpisodes, reapplied when the editor sort (code 4) rebuilds
     * the list.
     */
    private int filterMode;
    /**
     * The fragment given to bindSeries; it is told each sort or filter code after the selection
     * has been applied here.
     */
    private SortFilterListener sortFilterListener;

    /**
     * Sort codes are 0 A to Z, 1 Z to A, 2 newest release first, 3 oldest first and 4 editor
     * order; filter codes are 0 all, 1 owned and 2 on device, matching the radio handlers in
     * bindSeries.
     */
    public interface SortFilterListener{
        void onSortChanged(int sortType);
        void onFilterChanged(int filterType);
    }
    public SeriesFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Created once here so the adapters can share the instance; bindSeries only clears and
        // refills it.
        visibleEpisodes = new LinkedList<>();
    }

    /**
     * Treats a loading view that has not been looked up yet as visible, so this returns true
     * before the first bind or setViewState call.
     */
    public boolean isLoadingVisible(){
        return loadingView == null || loadingView.getVisibility() == VISIBLE;
    }

    /**
     * Rebuilds the whole screen for a series and must run before the sheet, sort and filter
     * methods, which rely on the views, behaviors and adapters it sets up. Child views are added
     * in display order: header, description, episode section header, recycler, then the
     * empty-state view. It ends by restoring the saved filter and sort, which also checks the
     * matching radio buttons.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bindSeries(final SeriesFragment seriesFragment, final Series series, final LinkedList<WorkDownloader> episodes, final int sortMode, final int filterMode) {
        // reset runs before the null check, so a call with missing arguments still leaves the
        // content column empty and does not change the view state.
        reset();
        final Context context = getContext();

        if (series == null || episodes == null || seriesFragment == null) {
            return;
        }

        // View lookups happen only on the first bind, and a non-null contentLayout marks them as
        // done; setViewState may already have set loadingView and errorView.
        if (contentLayout == null) {
            loadingView = findViewById(R.id.loading);
            errorView = findViewById(R.id.series_error_view);
            contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
            coverView = (ImageView) findViewById(R.id.cover);
            contentLayoutParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        }

        final LayoutInflater inflater = LayoutInflater.from(context);

        if (series.cover != null) {
            // BestSizeFinder is asked for a 16:9 cover at 640, and the blur is drawn into the
            // background coverView after a delay; without a cover no new blur is scheduled.
            final String coverUrl = BestSizeFinder.findBestSize(series.cover, 16f / 9f, 640);
            scheduleCoverBlur(coverUrl);
        }

        headerView = (SeriesHeaderView) inflater.inflate(R.layout.view_series_header, contentLayout, false);
        headerView.bind(series);

        contentLayout.addView(headerView);

        descriptionView = (SeriesDescriptionView) inflater.inflate(R.layout.view_series_description, contentLayout, false);
        descriptionView.bind(series);
        contentLayout.addView(descriptionView);

        // grid/list buttons view
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // View mode 0 is the list and 1 the three-column grid; 0 is used when nothing is stored.
        final int storedMode = sp.getInt("SeriesViewMode", 0);
        final FrameLayout emptyView = (FrameLayout) inflater.inflate(R.layout.view_empty_recycler_state, contentLayout, false);
        recyclerView = (SeriesRecyclerView) inflater.inflate(R.layout.view_work_recycler_view, contentLayout, false);
        recyclerView.setHasFixedSize(true);
        // With an empty view set, the recycler hides itself and shows emptyView whenever its
        // adapter has no items.
        recyclerView.setEmptyView(emptyView);

        ViewCompat.setNestedScrollingEnabled(recyclerView, false);

        sortFilterListener = seriesFragment;
        // allEpisodes keeps the caller's list itself, while visibleEpisodes receives a copy of its
        // elements, so filtering never removes anything from allEpisodes.
        allEpisodes = episodes;
        visibleEpisodes.clear();
        visibleEpisodes.addAll(episodes);
        // Both adapters wrap the same visibleEpisodes instance, so switching layout keeps the
        // current sort and filter.
        listAdapter = new WorkListAdapter(context, visibleEpisodes);
        gridAdapter = new WorkGridAdapter(context, visibleEpisodes);

        episodeSectionHeaderView = (SeriesEpisodeSectionHeaderView) inflater.inflate(R.layout.view_series_episode_section_header, contentLayout, false);
        episodeSectionHeaderView.setMode(storedMode);
        episodeSectionHeaderView.setModeListener(new SeriesEpisodeSectionHeaderView.ModeListener() {
            @Override
            public void onModeChanged(int newMode) {
                // Compares against the stored mode, not the one on screen, and only on a real
                // change persists it, swaps the layout and logs it as list for 0 and grid
                // otherwise.
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                final int oldMode = sp.getInt("SeriesViewMode", 0);
                if (oldMode != newMode) {
                    sp.edit().putInt("SeriesViewMode", newMode).apply();
                    setViewMode(newMode);
                    Analytics.getInstance().trackSeriesViewMode(series.id, newMode == 0 ? "list" : "grid");
                }
            }
        });
        episodeSectionHeaderView.setSortAndFilterListener(this);

        contentLayout.addView(episodeSectionHeaderView);
        setViewState(ViewState.CONTENT);

        // A forced list mode overrides the stored preference without overwriting it, so a later
        // bind without the force uses the stored choice again.
        if (Application.instance.isListModeForced()) {
            setViewMode(0);
        } else {
            setViewMode(storedMode);
        }

        contentLayout.addView(recyclerView);
        contentLayout.addView(emptyView);

        sortSheet = (NestedScrollView) findViewById(R.id.bottom_sort_sheet);
        sortSheetBehavior = BottomSheetBehavior.from(sortSheet);
        // Both sheets share sheetCallback, so collapsing or hiding either one fades out the click
        // mask.
        sortSheetBehavior.setBottomSheetCallback(sheetCallback);

        filterSheet = (NestedScrollView) findViewById(R.id.bottom_sheet_filter);
        filterSheetBehavior = BottomSheetBehavior.from(filterSheet);
        filterSheetBehavior.setBottomSheetCallback(sheetCallback);

        clickMask = findViewById(R.id.click_mask);
        // The listener returns true for every event, so touches never pass through the mask to the
        // content behind; only down and move events collapse an expanded sheet.
        clickMask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: // fallthrough
                    case MotionEvent.ACTION_MOVE:
                        if (filterSheetBehavior != null && filterSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED){
                            filterSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }

                        if (sortSheetBehavior != null && sortSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED){
                            sortSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                }

                return true;
            }
        });

        sortRadioGroup = (RadioGroup) findViewById(R.id.sorting_radio_group);
        // Each selection first tints the sort icon (button index 1), sorts visibleEpisodes, sets
        // the accessibility description and only then notifies the fragment, and the sheet
        // collapses last. Note that old-first maps to code 3 and new-first to 2. The editor order
        // clears the tint again. Nothing runs while resources is null, and an unmatched id leaves
        // the order unchanged but still applies the generic label.
        sortRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                episodeSectionHeaderView.setIconColorFilter(1);
                if (resources != null) {
                    String contentDescription = resources.getString(R.string.sort_by_label);
                    switch (checkedId) {
                        case R.id.checkBox_a_to_z:
                            onPositionSelected(0);
                            contentDescription = resources.getString(R.string.sort_by_a_to_z_description);
                            sortFilterListener.onSortChanged(0);
                            break;
                        case R.id.checkBox_z_to_a:
                            onPositionSelected(1);
                            contentDescription = resources.getString(R.string.sort_by_z_to_a_description);
                            sortFilterListener.onSortChanged(1);
                            break;
                        case R.id.checkBox_release_old_first:
                            onPositionSelected(3);
                            contentDescription = resources.getString(R.string.sort_by_release_old_first_description);
                            sortFilterListener.onSortChanged(3);
                            break;
                        case R.id.checkBox_release_new_first:
                            onPositionSelected(2);
                            contentDescription = resources.getString(R.string.sort_by_release_new_first_description);
                            sortFilterListener.onSortChanged(2);
                            break;
                        case R.id.checkBox_editors:
                            onPositionSelected(4);
                            episodeSectionHeaderView.resetIconColorFilter(1);
                            contentDescription = resources.getString(R.string.sort_by_label);
                            sortFilterListener.onSortChanged(4);
                            break;
                    }

                    episodeSectionHeaderView.setButtonContentDescription(1, contentDescription);
                    sortSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        filterRadioGroup = (RadioGroup) findViewById(R.id.filtering_radio_group);
        // Same pattern for filters on button index 2: filterEpisodes rebuilds visibleEpisodes from
        // allEpisodes, show all clears the tint, and the sheet collapses after the fragment is
        // told.
        filterRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                episodeSectionHeaderView.setIconColorFilter(2);
                if (resources != null) {
                    String contentDescription = resources.getString(R.string.filter_label);
                    switch (checkedId) {
                        case R.id.filter_show_all:
                            filterEpisodes(0);
                            episodeSectionHeaderView.resetIconColorFilter(2);
                            contentDescription = resources.getString(R.string.filter_label);
                            sortFilterListener.onFilterChanged(0);
                            break;
                        case R.id.filter_show_owned:
                            filterEpisodes(1);
                            contentDescription = resources.getString(R.string.filter_show_owned_description);
                            sortFilterListener.onFilterChanged(1);
                            break;
                        case R.id.filter_on_device:
                            filterEpisodes(2);
                            contentDescription = resources.getString(R.string.filter_on_device_description);
                            sortFilterListener.onFilterChanged(2);
                            break;
                    }

                    episodeSectionHeaderView.setButtonContentDescription(2, contentDescription);
                    filterSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        // Runs last, once both radio groups have listeners, so checking a different button there
        // goes through the same handlers.
        restoreSelection(filterMode, sortMode);
    }

    /**
     * Applies the filter before the sort because filterEpisodes refills visibleEpisodes from
     * allEpisodes in its given order, which would undo an earlier sort. Unknown codes fall back to
     * the show-all and editor buttons. RadioGroup.check fires the change listener only when the
     * checked button changes, so whenever the restored button differs from the one already
     * checked, the handlers run again, reapply the choice and report it to the fragment.
     */
    private void restoreSelection(int filterMode, int sortMode){
        filterEpisodes(filterMode);
        onPositionSelected(sortMode);

        switch (filterMode){
            case 2:
                filterRadioGroup.check(R.id.filter_on_device);
                break;
            case 1:
                filterRadioGroup.check(R.id.filter_show_owned);
                break;
            default:
                filterRadioGroup.check(R.id.filter_show_all);
        }

        switch (sortMode){
            case 0:
                sortRadioGroup.check(R.id.checkBox_a_to_z);
                break;
            case 1:
                sortRadioGroup.check(R.id.checkBox_z_to_a);
                break;
            case 2:
                sortRadioGroup.check(R.id.checkBox_release_new_first);
                break;
            case 3:
                sortRadioGroup.check(R.id.checkBox_release_old_first);
                break;
            default:
                sortRadioGroup.check(R.id.checkBox_editors);
        }
    }

    public void reset() {
        clearContent();
        if (headerView != null) {
            headerView.clear();
        }
    }

    /**
     * Removes every child of the content column and clears and drops the three inflated sub-views
     * so the next bind inflates fresh ones; the recycler and adapters stay until bindSeries
     * replaces them.
     */
    public void clearContent(){
        if (contentLayout != null) {
            contentLayout.removeAllViews();
        }
        if (headerView != null) {
            headerView.clear();
            headerView = null;
        }
        if (descriptionView != null) {
            descriptionView.clear();
            descriptionView = null;
        }
        if (episodeSectionHeaderView != null) {
            episodeSectionHeaderView.clear();
            episodeSectionHeaderView = null;
        }
    }
    /**
     * Cancelling the old Timer discards its unrun task, so rebinding quickly only blurs the last
     * cover; the task runs on the Timer's own background thread after 500 ms.
     */
    private void scheduleCoverBlur(final String coverUrl) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new BlurBackgroundTask(getContext(), coverView, coverUrl), 500);
    }

    /**
     * Only collapsed and hidden states matter here, both fading out the click mask; fading it in
     * is left to the show methods.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            switch (newState) {
                case BottomSheetBehavior.STATE_COLLAPSED: // fall through
                case BottomSheetBehavior.STATE_HIDDEN:
                    hideClickMask();
                    break;
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    /**
     * Posted to a Handler on the calling thread's looper, so the switch runs after the current
     * work, such as the rest of bindSeries, has finished. The old layout manager is read as a
     * LinearLayoutManager, which also covers GridLayoutManager as its subclass, and the new layout
     * scrolls to that first fully visible item to keep the user's place. Codes other than 0 and 1
     * leave the layout untouched.
     */
    private void setViewMode(final int viewMode) {
        final Context context = getContext();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int firstVisiblePosition = 0;
                if (recyclerView.getLayoutManager() != null) {
                    firstVisiblePosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                }
                switch (viewMode) {
                    case 0:
                        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                        // Auto-measure lets the recycler size itself to its items within the
                        // content column.
                        layoutManager.setAutoMeasureEnabled(true);
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setAdapter(listAdapter);
                        recyclerView.scrollToPosition(firstVisiblePosition);
                        break;
                    case 1:
                        final GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
                        gridLayoutManager.setAutoMeasureEnabled(true);
                        recyclerView.setLayoutManager(gridLayoutManager);
                        recyclerView.setAdapter(gridAdapter);
                        recyclerView.scrollToPosition(firstVisiblePosition);
                        break;
                }
            }
        });
    }

    /**
     * Hides all three views first, then fades in the one for the requested state, so at most one
     * is visible; views still null are skipped by animateVisibility.
     */
    public void setViewState(final ViewState mode) {
        // A first load that fails comes before any bind has looked these up.
        if (errorView == null) {
            loadingView = findViewById(R.id.loading);
            errorView = findViewById(R.id.series_error_view);
        }
        animateVisibility(loadingView, false);
        animateVisibility(errorView, false);
        animateVisibility(contentLayout, false);

        switch (mode) {
            case CONTENT:
                animateVisibility(contentLayout, true);
                break;
            case LOADING:
                animateVisibility(loadingView, true);
                break;
            case ERROR:
                animateVisibility(errorView, true);
                break;
        }
    }

    private void animateVisibility(View view, boolean isVisible) {
        if (view == null) {
            return;
        }
        // Acts only on a real change: showing skips a view already VISIBLE, hiding skips one
        // already GONE, and an INVISIBLE view counts as changed either way. Visibility is set at
        // once while the fade plays. For example, hiding a VISIBLE view passes both tests and
        // fades it out, while hiding a GONE view fails the first test and does nothing.
        if ((isVisible || view.getVisibility() != GONE) && (!isVisible || view.getVisibility() != VISIBLE)) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), isVisible ? android.R.anim.fade_in : android.R.anim.fade_out);
            view.startAnimation(animation);
            view.setVisibility(isVisible ? VISIBLE : GONE);
        }
    }

    /**
     * Sets the content column's width before the children are measured: width is max(minWidth, 0.8
     * × width), and the column is shifted right by half the spare space. In landscape minWidth is
     * 480 px, so a 1920 px width gives max(480, 1536) = 1536 and x = 192, and a 500 px width gives
     * 480 and x = 10. In portrait minWidth is the full width, which always wins, so the column
     * fills it with x = 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        if (contentLayoutParams != null && resources != null) {
            final int orientation = resources.getConfiguration().orientation;
            final float minWidth = orientation == Configuration.ORIENTATION_LANDSCAPE ? 480 : width;
            final float scaledWidth = width * 0.80f;
            final int contentWidth = (int) Math.max(minWidth, scaledWidth);
            final int leftMargin = (width - contentWidth) / 2;
            contentLayoutParams.width = contentWidth;
            contentLayout.setLayoutParams(contentLayoutParams);
            contentLayout.setX(leftMargin);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Collapses both sheets only when at least one is expanded and reports whether it did; before
     * bindSeries has set up the behaviors it returns false.
     */
    public boolean hideSheets(){
        if (filterSheetBehavior == null || sortSheetBehavior == null) {
            return false;
        }

        boolean result = filterSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED || sortSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ;
        if (result){
            sortSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            filterSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        
        return result;
    }

    /**
     * Needs bindSeries to have run, since the behaviors and sheet are null before it. Collapses
     * the other sheet so only one is open, then sends a focus event so accessibility services move
     * to the sheet.
     */
    @Override
    public void showFilterSheet() {
        sortSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        filterSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        filterSheet.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        showClickMask();
    }

    /**
     * Mirror of showFilterSheet for the sort sheet, with the same precondition.
     */
    @Override
    public void showSortSheet() {
        filterSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        sortSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        sortSheet.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        showClickMask();
    }

    /**
     * Sorts visibleEpisodes in place by code: 0 by sortableName ascending with compareTo, 1
     * descending with compareToIgnoreCase, 2 by release newest first and 3 oldest first. Code 4
     * restores the order of allEpisodes and reapplies the current filter. Collections.sort is
     * stable, so equal keys keep their previous order, and other codes leave the list as it is.
     * Both adapters are handed the list afterwards in every case.
     */
    @Override
    public void onPositionSelected(int position) {
        switch (position) {
            case 0:
                Collections.sort(visibleEpisodes, new Comparator<WorkDownloader>() {
                    @Override
                    public int compare(WorkDownloader l1, WorkDownloader l2) {
                        return l1.work.sortableName.compareTo(l2.work.sortableName);
                    }
                });
                break;

            case 1:
                Collections.sort(visibleEpisodes, new Comparator<WorkDownloader>() {
                    @Override
                    public int compare(WorkDownloader l1, WorkDownloader l2) {
                        return l2.work.sortableName.compareToIgnoreCase(l1.work.sortableName);
                    }
                });
                break;
            case 4:
                visibleEpisodes.clear();
                visibleEpisodes.addAll(allEpisodes);
                filterEpisodes(filterMode);
                break;
            case 3:
                Collections.sort(visibleEpisodes, new Comparator<WorkDownloader>() {
                    @Override
                    public int compare(WorkDownloader l1, WorkDownloader l2) {
                        return l1.work.released.compareTo(l2.work.released);
                    }
                });
                break;
            case 2:
                Collections.sort(visibleEpisodes, new Comparator<WorkDownloader>() {
                    @Override
                    public int compare(WorkDownloader l1, WorkDownloader l2) {
                        return l2.work.released.compareTo(l1.work.released);
                    }
                });
                break;
        }

        gridAdapter.setWorks(visibleEpisodes);
        listAdapter.setWorks(visibleEpisodes);
    }

    /**
     * Rebuilds visibleEpisodes from allEpisodes in their given order and records the mode for the
     * editor sort. Code 1 keeps episodes whose selected purchase option exists and has a purchase,
     * code 2 those whose download is complete, and 0 and unknown codes keep all of them.
     */
    public void filterEpisodes(int filterMode) {
        visibleEpisodes.clear();
        this.filterMode = filterMode;
        switch (filterMode) {
            case 0:
                visibleEpisodes.addAll(allEpisodes);
                break;
            case 1:
                for (WorkDownloader episode : CollectionUtils.orEmpty(allEpisodes)) {
                    final PurchaseManager.SkuEntry skuEntry = episode.selectOption();
                    if (skuEntry != null && skuEntry.hasPurchase()) {
                        visibleEpisodes.add(episode);
                    }
                }
                break;
            case 2:
                for (WorkDownloader episode : CollectionUtils.orEmpty(allEpisodes)) {
                    if (episode.downloadStatus == AssetProvider.LoadStatus.COMPLETE) {
                        visibleEpisodes.add(episode);
                    }
                }
                break;
            default:
                Log.d(TAG, "Unknown filter type");
                // unknown filters show every episode
                visibleEpisodes.addAll(allEpisodes);
        }
        gridAdapter.setWorks(visibleEpisodes);
        listAdapter.setWorks(visibleEpisodes);
    }

    private void hideClickMask(){
        // Fades out over 250 ms and sets GONE only when the fade ends, so the mask keeps
        // swallowing touches until then.
        final ValueAnimator hideMask = ObjectAnimator.ofFloat(clickMask, "alpha", 1f, 0f);
        hideMask.setDuration(250);
        hideMask.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                clickMask.setVisibility(GONE);
            }
        });
        hideMask.start();
    }

    private void showClickMask(){
        // Made VISIBLE as soon as the fade starts, so it catches touches at once while its alpha
        // rises from 0 to 1 over 250 ms.
        final ValueAnimator showMask = ObjectAnimator.ofFloat(clickMask, "alpha", 0f, 1f);
        showMask.setDuration(250);
        showMask.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                clickMask.setVisibility(VISIBLE);
            }
        });
        showMask.start();
    }
}
