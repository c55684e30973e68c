/*
 * Adds an empty-state view to RecyclerView: after an adapter is set or reports a whole-data
 * change, it shows the empty view and hides itself when there are no items, and does the reverse
 * otherwise.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SeriesRecyclerView extends RecyclerView {

    private View emptyView;

    public SeriesRecyclerView(Context context) {
        super(context);
    }

    public SeriesRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeriesRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only the whole-data onChanged is handled; range notifications such as notifyItemInserted do
     * not update the empty view.
     */
    private AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyView();
        }
    };

    public void setEmptyView(View empty) {
        this.emptyView = empty;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Moving the observer from the old adapter to the new one stops a replaced adapter from
        // toggling visibility.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(adapterDataObserver);
        }
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }

        super.setAdapter(adapter);

        updateEmptyView();
    }

    private void updateEmptyView() {
        // Nothing changes until both an empty view and an adapter are set; setEmptyView alone does
        // not update.
        if (emptyView != null && getAdapter() != null) {
            boolean empty = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
    }
}
