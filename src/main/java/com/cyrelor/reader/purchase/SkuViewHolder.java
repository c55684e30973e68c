/*
 * Holds the views of one sku row, found by id in the inflated layout, and forwards purchase-button
 * clicks to a listener along with the row's adapter position.
 */
package com.cyrelor.reader.purchase;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tsunamituna.reader.R;

/**
 * View holder for a purchasable sku row.
 */
public class SkuViewHolder extends RecyclerView.ViewHolder {

    public TextView titleView;
    public TextView priceView;
    public TextView descriptionView;
    public ImageView iconView;
    /**
     * Public so adapters and purchase handlers can set text and state directly; any of these is
     * null if the layout has no view with its id.
     */
    public Button purchaseButton;

    public SkuViewHolder(View layout, final SkuClickListener listener) {
        super(layout);

        this.titleView = (TextView) layout.findViewById(R.id.subscription_title);
        this.priceView = (TextView) layout.findViewById(R.id.subscription_price);
        this.descriptionView = (TextView) layout.findViewById(R.id.subscription_description);
        this.iconView = (ImageView) layout.findViewById(R.id.sku_icon);
        this.purchaseButton = (Button) layout.findViewById(R.id.subscription_button_view);

        // Forward button clicks with the row's position.
        if (purchaseButton != null) {
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, so it follows any moves since binding;
                    // RecyclerView gives NO_POSITION (-1) when the row has no current position.
                    listener.onSkuClicked(getAdapterPosition());
                }
            });
        }
    }

    /**
     * Simple interface to notify the adapter of a click.
     */
    public interface SkuClickListener {

        public void onSkuClicked(int position);
    }
}
