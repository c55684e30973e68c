// Stand-in for the OpenIAB billing library, which can't be had here (see README).
package org.onepf.oms.appstore.googleUtils;

/**
 * Stand-in for OpenIAB's SkuDetails, under the name the base package uses; the members live in g.
 */
public class SkuDetails extends g {
    public SkuDetails(String itemType, String sku, String price, String title, String description) {
        super(itemType, sku, price, title, description);
    }

    public String getSku() {
        return a();
    }

    public String getPrice() {
        return c();
    }
}
