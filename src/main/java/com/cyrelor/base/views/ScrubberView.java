/*
 * Builds a horizontal strip of ScrubberItemView tiles for a cover page and its neighbors and
 * passes taps to a listener. Callers set the item map with setScrubberItems and the page lists
 * with setNeighbors, then call populate. populate rebuilds the tiles only when the lists changed
 * since the last build; otherwise it only moves focus to the current tile.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.asset.BundleManifest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public final class ScrubberView extends HorizontalScrollView {
	private String coverPage;
	private String workId;
	private LinearLayout itemContainer;
	private HashMap<String, BundleManifest.ReadyWatcher> items;
	private LinkedList<String> leftNeighbors;
	private LinkedList<String> rightNeighbors;
	private boolean reverseOrder;
	private OnItemClickListener listener;
	private boolean showPageNumbers;
	/**
	 * Cleared by setNeighbors when the cover or a list changes, and set once populate has built
	 * the tiles.
	 */
	private boolean populated = false;

	public ScrubberView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface OnItemClickListener {
		void onItemClick(BundleManifest.ReadyWatcher item);
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.listener = onItemClickListener;
	}

	public void setScrubberItems(HashMap<String, BundleManifest.ReadyWatcher> items, boolean showPageNumbers, boolean reverseOrder) {
		this.items = items;
		this.showPageNumbers = showPageNumbers;
		this.reverseOrder = reverseOrder;

	}

	/**
	 * coverPage and both lists must be non-null. The tiles are rebuilt only when the cover or a
	 * neighbor list differs by equals(). A change of work id alone only moves focus.
	 */
	public void setNeighbors(String workId, String coverPage, LinkedList<String> leftNeighbors, LinkedList<String> rightNeighbors) {
		this.workId = workId;

		if (!coverPage.equals(this.coverPage)) {
			this.coverPage = coverPage;
			this.populated = false;
		}

		if (!leftNeighbors.equals(this.leftNeighbors)) {
			this.leftNeighbors = leftNeighbors;
			this.populated = false;
		}

		if (!rightNeighbors.equals(this.rightNeighbors)) {
			this.rightNeighbors = rightNeighbors;
			this.populated = false;
		}
	}

	public void populate(AssetProvider assetProvider) {
		// Nothing is built until both the cover and the item map are set, and an already-built
		// strip only refocuses.
		if (populated || (null == coverPage) || (null == items)) {
			focusCurrentItem();
			return;
		}

		populated = true;

		itemContainer = (LinearLayout) findViewById(AppResources.IdRes.scrubber_images);
		itemContainer.removeAllViews();

		// Ids are merged in the order cover, left, right, and any id already added is skipped.
		LinkedList<String> scrollItems = new LinkedList<String>();
		scrollItems.add(coverPage);
		for (String n : leftNeighbors) {
			if (!scrollItems.contains(n)) {
				scrollItems.add(n);
			}
		}
		for (String n : rightNeighbors) {
			if (!scrollItems.contains(n)) {
				scrollItems.add(n);
			}
		}
		// This equals scrollItems.size() minus rightNeighbors.size(). With cover A, left [B, C]
		// and right [D, E], it is 5 - 2 = 3, so a divider follows each of the first three tiles
		// built: A, B and C in forward order, or E, D and C in reverse.
		int deltaRightToLeft = -(rightNeighbors.size() - scrollItems.size());

		// Without page numbers the count starts at -9999 and stays negative, which
		// ScrubberItemView treats as no number.
		int pageNum = -9999;
		if (showPageNumbers) {
			if (reverseOrder) {
				// In reverse order the first tile built, for the last id, gets size - 1 and the
				// cover ends at 0.
				pageNum = scrollItems.size() - 1;
			} else {
				pageNum = 0;
			}
		}

		LayoutInflater layoutInflater = LayoutInflater.from(getContext());

		Iterator<String> iterator = reverseOrder ? scrollItems.descendingIterator() : scrollItems.iterator();
		while (iterator.hasNext()) {
			final String id = iterator.next();
			final ScrubberItemView currentScrubbyView = (ScrubberItemView) layoutInflater.inflate(AppResources.LayoutRes.view_scrubber_item, itemContainer, false);
			itemContainer.addView(currentScrubbyView);

			final BundleManifest.ReadyWatcher readyWatcher = items.get(id);
			currentScrubbyView.setScrubberItem(pageNum, readyWatcher, workId, assetProvider);

			// Each tile captures its own watcher for the click callback.
			currentScrubbyView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dispatchItemClick(readyWatcher);
				}
			});

			if (deltaRightToLeft > 0) {
				layoutInflater.inflate(AppResources.LayoutRes.view_scrubber_divider, itemContainer, true);
				--deltaRightToLeft;
			}

			if (reverseOrder) {
				--pageNum;
			} else {
				++pageNum;
			}
		}

		focusCurrentItem();
	}

	private void dispatchItemClick(BundleManifest.ReadyWatcher item) {
		if (null != listener) {
			listener.onItemClick(item);
		}
	}

	private void focusCurrentItem() {
		if (null == itemContainer) {
			return;
		}
		for (int i = 0; i < itemContainer.getChildCount(); ++i) {
			final View view = itemContainer.getChildAt(i);
			if (view instanceof ScrubberItemView) {
				final ScrubberItemView scrubberItemView = (ScrubberItemView) view;
				// The type check skips dividers, and each tile whose watcher is current requests
				// focus.
				if (scrubberItemView.item.isCurrent()) {
					scrubberItemView.requestFocus();
				}
			}
		}

	}
}
