/*
 * Describes the third subscription offer: its product id is Google subscription SKU 3 from the app
 * properties, its type is "subs" and its request code 1001. Binding lets PurchaseHandler fill the
 * row first, then sets the purchase button to owned or buy from SkuDetails.isPurchased().
 */
package com.cyrelor.reader.purchase.products;

import com.cyrelor.reader.Application;
import com.cyrelor.reader.purchase.PurchaseHandler;
import com.cyrelor.reader.purchase.PurchaseHandler.Refreshable;
import com.cyrelor.reader.purchase.PurchaseHost;
import com.cyrelor.reader.purchase.SkuViewHolder;
import com.cyrelor.reader.subscription.SkuDetails;
import com.tsunamituna.reader.R;

public class ThirdSubscriptionOffer extends PurchaseHandler {

	/**
	 * Read once when the class loads; ProductRegistry uses it as this offer's map key.
	 */
	public static final String productId = Application.properties.getGoogleSubscriptionSku(3);

	public ThirdSubscriptionOffer(PurchaseHost purchaseHost, Refreshable refreshable) {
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
		return 1001;
	}
}
