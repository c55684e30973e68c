/*
 * Header bar for a series' episodes, with four text buttons that share one click handler. List and
 * grid clicks recolor the mode buttons through setMode and then report mode 0 or 1. Sort and
 * filter clicks only open a sheet through their listener; their tint is set from outside with
 * setIconColorFilter and resetIconColorFilter. Both listeners are optional and can be dropped with
 * clear.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tsunamituna.reader.R;

/**
 * Header of a series' episodes: list and grid mode buttons (mode 0 and 1) and the sort (1) and
 * filter (2) buttons, which are tinted while a choice other than the default is active.
 */
public class SeriesEpisodeSectionHeaderView extends LinearLayout {

    public interface ModeListener {
        void onModeChanged(int mode);
    }

    public interface SortAndFilterListener {
        void showSortSheet();

        void showFilterSheet();
    }

    private final TextView listButton;
    private final TextView gridButton;
    private final TextView sortButton;
    private final TextView filterButton;
    /**
     * The sort button's text color right after inflation, used as the inactive color for all four
     * buttons.
     */
    private final int defaultColor;
    private ModeListener modeListener;
    private SortAndFilterListener sortAndFilterListener;

    public SeriesEpisodeSectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.merge_series_episode_section_header, this);
        listButton = (TextView) findViewById(R.id.episode_mode_list);
        gridButton = (TextView) findViewById(R.id.episode_mode_grid);
        sortButton = (TextView) findViewById(R.id.episode_sort);
        filterButton = (TextView) findViewById(R.id.episode_filter);
        defaultColor = sortButton.getCurrentTextColor();
        OnClickListener clicks = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sort and filter never change the mode, and they do nothing when no listener is
                // set.
                if (v == sortButton || v == filterButton) {
                    if (sortAndFilterListener != null) {
                        if (v == sortButton) sortAndFilterListener.showSortSheet();
                        else sortAndFilterListener.showFilterSheet();
                    }
                    return;
                }
                // Any other view is the list button, so it maps to mode 0.
                int mode = v == gridButton ? 1 : 0;
                // The colors update before the listener runs, and they update even when no
                // listener is set.
                setMode(mode);
                if (modeListener != null) {
                    modeListener.onModeChanged(mode);
                }
            }
        };
        listButton.setOnClickListener(clicks);
        gridButton.setOnClickListener(clicks);
        sortButton.setOnClickListener(clicks);
        filterButton.setOnClickListener(clicks);
    }

    public void setMode(int mode) {
        // The active color is read on each call. Any mode other than 0 or 1 leaves both buttons in
        // the default color.
        int active = getResources().getColor(R.color.list_active_text);
        listButton.setTextColor(mode == 0 ? active : defaultColor);
        gridButton.setTextColor(mode == 1 ? active : defaultColor);
    }

    public void setModeListener(ModeListener listener) {
        modeListener = listener;
    }

    public void setSortAndFilterListener(SortAndFilterListener listener) {
        sortAndFilterListener = listener;
    }

    public void setIconColorFilter(int which) {
        button(which).setTextColor(getResources().getColor(R.color.list_active_text));
    }

    public void resetIconColorFilter(int which) {
        button(which).setTextColor(defaultColor);
    }

    public void setButtonContentDescription(int which, String description) {
        button(which).setContentDescription(description);
    }

    /**
     * After clear, mode clicks still recolor the buttons but notify no one.
     */
    public void clear() {
        modeListener = null;
        sortAndFilterListener = null;
    }

    private TextView button(int which) {
        // 2 selects the filter button; every other value, including 1, selects the sort button.
        return which == 2 ? filterButton : sortButton;
    }
}
