/*
 * Shows rows of BaseDataLoader.Details in a ListView and tracks an edit-mode selection. setItems
 * filters and stores the rows. getItemViewType sorts each row into header, carousel or group, and
 * getView inflates or reuses the matching view. Group rows get the adapter's editing flag,
 * selection map and listener through GroupingView.bind. The selection maps item id to item, so an
 * item shown twice is selected in both places.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrelor.base.net.models.AbstractSlot;
import com.cyrelor.base.net.models.CarouselSlot;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Slot;
import com.cyrelor.reader.views.CarouselView;
import com.cyrelor.reader.views.GroupingView;
import com.cyrelor.reader.views.WorkItemBinder;
import com.tsunamituna.reader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter of the browse and My Books lists. Each row is a {@link BaseDataLoader.Details}: a
 * section header, a carousel, or a {@link GroupingView} of cells. In edit mode cells can be
 * selected, keyed by item id.
 */
public class ItemListAdapter extends BaseAdapter implements AbsListView.RecyclerListener {

    /**
     * GroupingView calls this with the row position as type and with the cell index within the row
     * as position.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(Item item, int type, int position);
    }

    /**
     * View types must lie between 0 and getViewTypeCount() - 1, which here is 0 to 2.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_GROUP = 1;
    private static final int TYPE_CAROUSEL = 2;

    private final Context context;
    private final boolean gridMode;
    private final boolean showHeaders;
    private final OnItemSelectedListener listener;
    private final List<Item> items = new ArrayList<>();
    /**
     * Keyed by Item.id. The same map is handed to each GroupingView and returned by
     * getSelectedItems.
     */
    private final HashMap<String, Item> selected = new HashMap<>();
    private boolean editing;

    public ItemListAdapter(Context context, boolean gridMode, boolean showHeaders, OnItemSelectedListener listener) {
        this.context = context;
        this.gridMode = gridMode;
        this.showHeaders = showHeaders;
        this.listener = listener;
    }

    /** Null clears the list. */
    public void setItems(List<Item> rows) {
        items.clear();
        if (rows != null) {
            for (Item row : rows) {
                // Every row is cast to Details, so any other Item subtype throws. Without headers,
                // rows whose slots are null are dropped, so positions count only the slot rows.
                if (showHeaders || ((BaseDataLoader.Details) row).slots != null) {
                    items.add(row);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id changes whenever rows are added or removed above it.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        List<AbstractSlot> slots = ((BaseDataLoader.Details) items.get(position)).slots;
        if (slots == null) {
            return TYPE_HEADER;
        }
        // Only a row made of exactly one CarouselSlot is a carousel. An empty slot list, or a
        // carousel among other slots, is drawn as a group.
        return slots.size() == 1 && slots.get(0) instanceof CarouselSlot ? TYPE_CAROUSEL : TYPE_GROUP;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseDataLoader.Details details = (BaseDataLoader.Details) items.get(position);
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (getItemViewType(position)) {
            case TYPE_HEADER: {
                // ListView hands back only a convertView of the same view type, so the casts here
                // hold.
                TextView header = convertView != null ? (TextView) convertView
                        : (TextView) inflater.inflate(R.layout.row_item_list_header, parent, false);
                header.setText(details.name);
                return header;
            }
            case TYPE_CAROUSEL: {
                // A carousel runs its own timer from bind, so a row is bound once and not reused for
                // another slot.
                if (convertView != null && convertView.getTag() == details) {
                    return convertView;
                }
                CarouselSlot slot = (CarouselSlot) details.slots.get(0);
                CarouselView carousel = (CarouselView) inflater.inflate(R.layout.row_item_list_carousel, parent, false);
                int width = context.getResources().getDisplayMetrics().widthPixels;
                carousel.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, (int) (width * slot.width * slot.ratio)));
                carousel.setTag(details);
                carousel.bind(slot, listener);
                return carousel;
            }
            default: {
                GroupingView row = convertView != null ? (GroupingView) convertView
                        : (GroupingView) inflater.inflate(R.layout.row_item_list_group, parent, false);
                // Set before bind, because bind reads the flag for every cell.
                row.setEditing(editing);
                row.bind(position, details, gridMode, selected, listener, inflater, parent);
                return row;
            }
        }
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // Cancels the cover loads of rows leaving the screen, so a late image does not land in a
        // reused row.
        if (view instanceof WorkItemBinder) {
            ((WorkItemBinder) view).reset();
        }
    }

    public boolean isEditing() {
        return editing;
    }

    /** Leaving edit mode drops the selection. */
    public void toggleEditing() {
        editing = !editing;
        if (!editing) {
            selected.clear();
        }
        notifyDataSetChanged();
    }

    public Map<String, Item> getSelectedItems() {
        // This returns the live map, not a copy, so changes made through it affect what later
        // binds show.
        return selected;
    }

    public void deselectItem(String id) {
        selected.remove(id);
    }

    /** Selects the item at row group and cell child, or deselects it if it was selected. */
    public void toggleSelection(Item item, int group, int child) {
        // remove returns null when the id was not selected, and then the item is added; otherwise
        // the remove itself is the deselect. The outcome depends only on item.id, and check marks
        // change only when the views are rebound.
        if (selected.remove(item.id) == null) {
            selected.put(item.id, item);
        }
    }

    public boolean isSelected(int group, int child) {
        if (group < 0 || group >= items.size()) {
            return false;
        }
        List<AbstractSlot> slots = ((BaseDataLoader.Details) items.get(group)).slots;
        // Rows or cells out of range, header rows, and non-Slot cells such as carousels all count
        // as not selected.
        if (slots == null || child < 0 || child >= slots.size() || !(slots.get(child) instanceof Slot)) {
            return false;
        }
        Item item = ((Slot) slots.get(child)).item;
        return item != null && selected.containsKey(item.id);
    }
}
