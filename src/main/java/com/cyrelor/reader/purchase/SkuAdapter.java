/*
 * Connects sku rows to purchasing: it inflates rows, fills in their titles, and on a
 * purchase-button click looks up the sku by position and hands it to a ProductRegistry built from
 * the host and refresher. It acts as the click listener for every row, so clicks come back here
 * with the row's position.
 */
package com.cyrelor.reader.purchase;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.reader.provider.SkuProvider;
import com.cyrelor.reader.subscription.SkuDetails;
import com.cyrelor.reader.purchase.products.ProductRegistry;
import com.tsunamituna.reader.R;

/**
 * Configurable adapter for list of skus and a callback handler for when one is clicked.
 */
public class SkuAdapter implements SkuViewHolder.SkuClickListener {

    private final SkuProvider skuProvider;
    private final ProductRegistry productRegistry;

    public SkuAdapter(SkuProvider skuProvider, PurchaseHost host, PurchaseHandler.Refreshable refresher) {
        this.skuProvider = skuProvider;

        productRegistry = new ProductRegistry(host, refresher);
    }

    public ProductRegistry getProductRegistry() {
        return productRegistry;
    }

    public final SkuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.subscription_sku_detail_row, parent, false);

        return new SkuViewHolder(v, this);
    }

    public void bindViewHolder(SkuDetails sku, SkuViewHolder viewHolder) {
        // A null sku leaves the row untouched; otherwise the title is set here and the rest of the
        // binding is left to the registry.
        if (sku != null) {
            viewHolder.titleView.setText(sku.getTitle());
            productRegistry.bindItem(sku, viewHolder);
        }
    }

    /**
     * Handle click by finding the selected subscription and delegating to an in-app-billing
     * purchase handler.
     */
    @Override
    public void onSkuClicked(int position) {
        SkuDetails sku = skuProvider.getSku(position);
        // If the provider returns null for the clicked position, the click starts no purchase.
        if (sku != null) {
            productRegistry.startPurchase(sku);
        }
    }
}
