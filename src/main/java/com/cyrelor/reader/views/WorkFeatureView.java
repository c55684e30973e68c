/*
 * A features panel shows a work's enabled features as a three-column, non-scrolling grid of
 * icon-and-label items. The adapter walks a fixed list of five features in order, and the features
 * model's boolean array marks which ones are enabled. Grid position i maps to the i-th enabled
 * entry. Item views are inflated once per feature index and then reused.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.cyrelor.base.net.models.Features;
import com.tsunamituna.reader.R;

import java.util.ArrayList;
import java.util.List;

public class WorkFeatureView extends LinearLayout {
    private ExpandableHeightGridView featureGrid;
    /**
     * Display density is read once, by the first instance, and shared by all instances for the
     * spacing calculation.
     */
    private static float density = -1;

    public WorkFeatureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (density == -1) {
            density = getResources().getDisplayMetrics().density;
        }
    }

    public void setFeatures(Features features) {
        // Removes the current child views before the grid check. The grid and its adapter are only
        // built while featureGrid is still null.
        clear();

        if (featureGrid == null) {
            Context context = getContext();

            LinearLayout.LayoutParams layoutParams =
              new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            featureGrid = new ExpandableHeightGridView(context);
            featureGrid.setLayoutParams(layoutParams);
            featureGrid.setGravity(Gravity.START);
            featureGrid.setScrollContainer(false);
            featureGrid.setNumColumns(3);
            featureGrid.setExpanded(true);

            // Spacing of 7 dp converted to pixels. For example, a density of 2.0 gives 14 px.
            featureGrid.setVerticalSpacing((int)(7 * density));
            featureGrid.setHorizontalSpacing((int)(7 * density));

            FeatureAdapter adapter = new FeatureAdapter(context, features, this);
            featureGrid.setAdapter(adapter);

            addView(featureGrid);
        }
    }

    public void clear() {
        removeAllViews();
    }

    public class FeatureAdapter extends BaseAdapter {
        private final Context context;
        private final Features features;
        private WorkFeatureView owner;

        /**
         * Cached item views keyed by feature index (0 to 4), not by grid position.
         */
        private SparseArray<FeatureItemView> itemViews;
        /**
         * labelIds and iconIds are parallel lists whose order must match the index order of
         * features.getFeatureArray().
         */
        private List<Integer> labelIds;
        private List<Integer> iconIds;

        public FeatureAdapter(Context context, Features features, WorkFeatureView owner) {
            super();

            itemViews = new SparseArray<>();
            labelIds = new ArrayList<>();
            iconIds = new ArrayList<>();

            this.context = context;
            this.features = features;
            this.owner = owner;

            labelIds.add(R.string.feature_motion);
            labelIds.add(R.string.feature_pano);
            labelIds.add(R.string.feature_parallax);
            labelIds.add(R.string.feature_sound);
            labelIds.add(R.string.feature_spread);

            iconIds.add(R.drawable.feature_motion);
            iconIds.add(R.drawable.feature_pano);
            iconIds.add(R.drawable.feature_parallax);
            iconIds.add(R.drawable.feature_sound);
            iconIds.add(R.drawable.feature_spread);
        }

        @Override
        public int getCount() {
            // The count comes from the model. If it is larger than the number of enabled flags,
            // the extra positions get a blank view from getView.
            return features.numberOfFeatures();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The array must hold at least as many entries as labelIds, because the loop reads one
            // flag per label.
            boolean[] featsEnabled = features.getFeatureArray();

            // position i is the i-th enabled feature
            int validCount = 0;
            for (int k = 0, n = labelIds.size(); k < n ; k++) {
                if (featsEnabled[k]) {
                    // Worked example: with flags {true, false, true, false, false} and i = 1, k =
                    // 0 raises validCount to 1, k = 1 is skipped, and at k = 2 validCount equals
                    // 1, so feature index 2 is returned.
                    if (validCount++ == i) {
                        return obtainItemView(k, labelIds.get(k), iconIds.get(k));
                    }
                }
            }

            // Reached only when fewer features are enabled than position i needs. An empty view
            // keeps the grid from failing.
            return new View(context);
        }

        /**
         * The recycled view passed to getView is ignored. Item views are inflated once and kept in
         * itemViews by feature index.
         */
        private FeatureItemView obtainItemView(int featureIndex, int labelId, int iconId) {
            FeatureItemView view;
            if (itemViews.get(featureIndex) == null) {
                view = (FeatureItemView) LayoutInflater.from(context).inflate(R.layout.view_feature_item, owner, false);
                view.bind(labelId, iconId);
                view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                itemViews.put(featureIndex, view);
            }
            else {
                view = itemViews.get(featureIndex);
            }
            return view;
        }
    }
}
