/*
 * Immutable JSON body for ApiClient's free purchase call: the sku and the user's id.
 */
package com.cyrelor.base.net.models;

/**
 * A free item claimed by a signed-in user.
 */
public class FreePurchaseParams {
    public final String sku;
    public final String userId;

    public FreePurchaseParams(String sku, String userId) {
        this.sku = sku;
        this.userId = userId;
    }
}
