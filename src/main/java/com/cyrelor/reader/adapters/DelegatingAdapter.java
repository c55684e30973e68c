/*
 * Adapts a list of SkuDetails to a RecyclerView and hands creating and binding each row to a
 * SkuAdapter delegate. It is also the SkuProvider that maps a position to its item.
 */
package com.cyrelor.reader.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.cyrelor.reader.provider.SkuProvider;
import com.cyrelor.reader.purchase.SkuAdapter;
import com.cyrelor.reader.purchase.SkuViewHolder;
import com.cyrelor.reader.subscription.SkuDetails;

import java.util.List;

/**
 * Class used to delegate to the actual items being shown in the list
 */

public class DelegatingAdapter extends RecyclerView.Adapter implements SkuProvider {

    /**
     * This must be set before the RecyclerView creates or binds any holder, because both paths
     * call it without a null check.
     */
    private SkuAdapter delegate;
    private List<SkuDetails> items;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only returns the delegate's SkuViewHolder instances.
        bindHolder((SkuViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setDelegate(SkuAdapter delegate) {
        this.delegate = delegate;
    }

    public void setItems(List<SkuDetails> items) {
        // The list is kept by reference, so later changes to it reach the adapter only after
        // another notify call.
        this.items = items;
        notifyDataSetChanged();
    }

    public SkuViewHolder createHolder(ViewGroup parent, int viewType) {
        return delegate.onCreateViewHolder(parent, viewType);
    }

    public void bindHolder(SkuViewHolder holder, int position) {
        delegate.bindViewHolder(getSku(position), holder);
    }

    @Override
    public int getItemCount() {
        // With no list set, the adapter reports zero rows and getSku returns null.
        return items == null ? 0 : items.size();
    }

    @Override
    public SkuDetails getSku(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position has the same view type, and 1 is what the delegate receives in
        // onCreateViewHolder.
        return 1;
    }
}
