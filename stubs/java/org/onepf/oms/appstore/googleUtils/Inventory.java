// Stand-in for the OpenIAB billing library, which can't be had here (see README).
package org.onepf.oms.appstore.googleUtils;

import java.util.Map;

/**
 * Stand-in for OpenIAB's Inventory, under the name the app's listeners use; the data lives in d.
 */
public class Inventory extends d {
    public Inventory(Map<String, g> details, Map<String, e> purchases) {
        super(details, purchases);
    }

    public SkuDetails a(String sku) {
        return (SkuDetails) details.get(sku);
    }

    public Purchase b(String sku) {
        return (Purchase) purchases.get(sku);
    }

    public Map<String, g> c() {
        return details;
    }
}
