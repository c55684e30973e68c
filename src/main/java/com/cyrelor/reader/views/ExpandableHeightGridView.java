/*
 * Grid view that can report the full height of all its rows instead of scrolling, and that sizes
 * SeriesWorkAdapter items to its column width. The expanded flag switches onMeasure between normal
 * and full-height measuring, and onLayout pushes column counts to SeriesWorkGridView when the
 * layout changes.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.cyrelor.reader.SeriesWorkAdapter;

public class ExpandableHeightGridView extends GridView {
	boolean expanded = false;

	public ExpandableHeightGridView(Context context) {
		super(context);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs,
									int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isExpanded()) {
			// A large AT_MOST bound lets the grid measure every row; the result is copied into the
			// layout params so the parent sees that height.
			int expandSpec = MeasureSpec.makeMeasureSpec(0xffffff,
					MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
			ViewGroup.LayoutParams params = getLayoutParams();
			params.height = getMeasuredHeight();
			requestLayout();
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			ListAdapter adapter = getAdapter();
			if (adapter != null && adapter instanceof SeriesWorkAdapter) {
				int columnCount = getNumColumns();
				SeriesWorkGridView.setGridColumns
						(columnCount, adapter.getCount());
				if (columnCount > 1) {
					// Example: a measured width of 900 with 3 columns gives each item 300.
					int imageWidth = getMeasuredWidth() / columnCount;
					((SeriesWorkAdapter) adapter).measureItems(imageWidth);
				}
			}
		}
		super.onLayout(changed, l, t, r, b);
	}
}
