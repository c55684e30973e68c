/*
 * Maps subscription product ids to their PurchaseHandler so SKU rows can be bound and bought by
 * id. The three offers are created up front with the same host and Refreshable, and lookups for an
 * unknown id do nothing.
 */
package com.cyrelor.reader.purchase.products;

import com.cyrelor.reader.purchase.PurchaseHandler;
import com.cyrelor.reader.purchase.PurchaseHandler.Refreshable;
import com.cyrelor.reader.purchase.PurchaseHost;
import com.cyrelor.reader.purchase.SkuViewHolder;
import com.cyrelor.reader.subscription.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductRegistry {

	private final Map<String, PurchaseHandler> items;

	public ProductRegistry(PurchaseHost purchaseHost, Refreshable refreshable) {
		items = new HashMap<>();
		// Keys are the offers' productId values; if two resolve to the same id, the later put
		// replaces the earlier handler.
		items.put(FirstSubscriptionOffer.productId, new FirstSubscriptionOffer(purchaseHost, refreshable));
		items.put(SecondSubscriptionOffer.productId, new SecondSubscriptionOffer(purchaseHost, refreshable));
		items.put(ThirdSubscriptionOffer.productId, new ThirdSubscriptionOffer(purchaseHost, refreshable));
	}

	/**
	 * Returns ids in HashMap order, which is unspecified; an unknown type yields an empty list.
	 */
	public final List<String> findIdsByType(String type) {
		List<String> list = new ArrayList<>();
		for (String entry : items.keySet()) {
			if (items.get(entry).getSkuType().equals(type)) {
				list.add(entry);
			}
		}
		return list;
	}

	public void bindItem(SkuDetails details, SkuViewHolder holder){
		PurchaseHandler item = items.get(details.getSku());
		if (item != null){
			items.get(details.getSku()).bindViewHolder(details, holder);
		}
	}

	public void startPurchase(SkuDetails skuDetails) {
		PurchaseHandler item = items.get(skuDetails.getSku());
		if (item != null) {
			item.startPurchase(skuDetails);
		}
	}

}
