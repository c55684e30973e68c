/*
 * Sets only the bottom offset of each RecyclerView item: the adapter's last item gets
 * lastItemSpacing and every other item gets itemSpacing.
 */
package com.cyrelor.reader.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item decoration that adds spacing between items in a RecyclerView.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int lastItemSpacing;
    private final int itemSpacing;

    public SpacingItemDecoration(int lastItemSpacing, int itemSpacing) {
        this.lastItemSpacing = lastItemSpacing;
        this.itemSpacing = itemSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With 5 items, the view at adapter position 4 matches count − 1 and gets lastItemSpacing.
        if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
            outRect.bottom = lastItemSpacing;
        } else {
            outRect.bottom = itemSpacing;
        }
    }
}
