/*
 * Holds one sku's data and has no setters, so values are fixed at construction. The constructor
 * copies sku, title, price and description from the details object's a, d, c and e accessors, and
 * stores the purchase flag and payload passed in.
 */
package com.cyrelor.reader.subscription;

import org.onepf.oms.appstore.googleUtils.g;

/**
 * Simple data object to pass around sku data.
 */
public class SkuDetails {

    private String sku;
    private String title;
    private String price;
    private String description;
    private boolean purchased;
    private String payload;

    public SkuDetails(g details, boolean purchased, String payload) {
        this.sku = details.a();
        this.title = details.d();
        this.price = details.c();
        this.description = details.e();
        this.purchased = purchased;
        this.payload = payload;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    /**
     * PurchaseHandler.startPurchase checks this flag: true shows the already-purchased toast
     * instead of launching a purchase.
     */
    public boolean isPurchased() {
        return purchased;
    }
}
