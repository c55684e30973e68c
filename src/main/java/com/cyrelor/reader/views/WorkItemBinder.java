/*
 * Contract for binding one position of an item list from loaded details, given the grid mode, the
 * shared map of selected items, a selection callback, and an inflater with a parent for creating
 * views.
 */
package com.cyrelor.reader.views;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cyrelor.base.net.models.Item;
import com.cyrelor.reader.BaseDataLoader;
import com.cyrelor.reader.ItemListAdapter;

import java.util.HashMap;

/**
 * Interface for binding selectable items.
 */
public interface WorkItemBinder {

    void reset();

    /**
     * Called to bind the view holder
     */
    void bind(final int position, final BaseDataLoader.Details details,
              boolean gridMode, HashMap<String, Item> selectedItems, final ItemListAdapter.OnItemSelectedListener itemSelected,
              LayoutInflater inflater, ViewGroup parent
    );

    boolean hasContent();
}
