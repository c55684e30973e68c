/*
 * Describes the second subscription offer: its product id is Google subscription SKU 2 from the
 * app properties, its type is "subs" and its request code 1003. After PurchaseHandler binds the
 * row, the purchase button reads owned or buy depending on SkuDetails.isPurchased().
 */
package com.cyrelor.reader.purchase.products;

import com.cyrelor.reader.Application;
import com.cyrelor.reader.purchase.PurchaseHandler;
import com.cyrelor.reader.purchase.PurchaseHandler.Refreshable;
import com.cyrelor.reader.purchase.PurchaseHost;
import com.cyrelor.reader.purchase.SkuViewHolder;
import com.cyrelor.reader.subscription.SkuDetails;
import com.tsunamituna.reader.R;

public class SecondSubscriptionOffer extends PurchaseHandler {

	/**
	 * Read once when the class loads; ProductRegistry uses it as this offer's map key.
	 */
	public static final String productId = Application.properties.getGoogleSubscriptionSku(2);

	public SecondSubscriptionOffer(PurchaseHost purchaseHost, Refreshable refreshable) {
		super(purchaseHost, refreshable);
	}

	@Override
	public String getSkuId() {
		return productId;
	}

	@Override
	public void bindViewHolder(SkuDetails skuDetails, SkuViewHolder skuViewHolder){
		super.bindViewHolder(skuDetails, skuViewHolder);
		if(skuDetails.isPurchased()){
			skuViewHolder.purchaseButton.setText(R.string.button_own);
		} else {
			skuViewHolder.purchaseButton.setText(R.string.button_buy);
		}
	}

	@Override
	public String getSkuType(){
		return "subs";
	}

	@Override
	public int getRequestCode() {
		return 1003;
	}
}
