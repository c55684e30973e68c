/*
 * Binds one list row by reusing its existing cells, trimming or inflating GroupingItemViews to
 * match the slot count, and sizing each cell by weight. Each bind replaces every cell's content,
 * check mark and click listener, so a recycled row keeps nothing from its previous row. setEditing
 * must be called before bind to affect the check marks.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyrelor.base.net.models.AbstractSlot;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Slot;
import com.cyrelor.reader.BaseDataLoader;
import com.cyrelor.reader.ItemListAdapter;
import com.tsunamituna.reader.R;

import java.util.HashMap;

/**
 * A list row: one {@link GroupingItemView} per slot, each as wide as its slot's share of the row.
 */
public class GroupingView extends LinearLayout implements WorkItemBinder {

    private boolean editing;

    public GroupingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // With a weight sum of 1, a slot's width is its share of the row: three 1/3 slots fill it,
        // and slots summing to 0.6 leave 0.4 empty.
        setWeightSum(1f);
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    @Override
    public void reset() {
        for (int i = 0; i < getChildCount(); i++) {
            ((GroupingItemView) getChildAt(i)).reset();
        }
    }

    /**
     * selectedItems is keyed by item id; the listener gets (item, position of the row, index of
     * the cell).
     */
    @Override
    public void bind(final int position, BaseDataLoader.Details details, boolean gridMode,
                     HashMap<String, Item> selectedItems, final ItemListAdapter.OnItemSelectedListener itemSelected,
                     LayoutInflater inflater, ViewGroup parent) {
        int count = details.slots.size();
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        // Screen width, used only to choose the cover size each cell requests; for example, 1080
        // px × 1/3 asks for 360 px.
        int rowWidth = getResources().getDisplayMetrics().widthPixels;
        for (int i = 0; i < count; i++) {
            if (i == getChildCount()) {
                addView(inflater.inflate(R.layout.cell_grouping_item, this, false));
            }
            GroupingItemView cell = (GroupingItemView) getChildAt(i);
            AbstractSlot slot = details.slots.get(i);
            // Only a Slot carries an item. Other slot types bind an empty cell that ignores
            // clicks.
            final Item item = slot instanceof Slot ? ((Slot) slot).item : null;
            cell.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, slot.width));
            cell.bind(item, slot, (int) (rowWidth * slot.width));
            // Check marks appear only while editing, and only in rows built as checkable.
            cell.setEditing(editing && details.checkable);
            cell.setEditingModeSelected(item != null && selectedItems.containsKey(item.id));
            final int child = i;
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null && itemSelected != null) {
                        itemSelected.onItemSelected(item, position, child);
                    }
                }
            });
        }
    }

    @Override
    public boolean hasContent() {
        return getChildCount() > 0;
    }
}
