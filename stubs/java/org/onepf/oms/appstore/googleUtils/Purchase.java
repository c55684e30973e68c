// Stand-in for the OpenIAB billing library, which can't be had here (see README).
package org.onepf.oms.appstore.googleUtils;

/**
 * Stand-in for OpenIAB's Purchase, under the name PurchaseManager uses; the members live in e.
 */
public class Purchase extends e {
    public Purchase(String itemType, String orderId, String sku, String token, String json, String signature) {
        super(itemType, orderId, sku, token, json, signature);
    }
}
