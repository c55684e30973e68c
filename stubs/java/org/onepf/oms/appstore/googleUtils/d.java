// Stand-in for the OpenIAB billing library, which can't be had here (see README).
package org.onepf.oms.appstore.googleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for OpenIAB's inventory (obfuscated name d): sku details and owned purchases, each
 * keyed by sku.
 */
public class d {
    final Map<String, g> details;
    final Map<String, e> purchases;

    public d(Map<String, g> details, Map<String, e> purchases) {
        this.details = details;
        this.purchases = purchases;
    }

    /** The skus of the owned purchases of the given item type. */
    public List<String> c(String itemType) {
        List<String> skus = new ArrayList<>();
        for (e purchase : purchases.values()) {
            if (purchase.a().equals(itemType)) {
                skus.add(purchase.c());
            }
        }
        return skus;
    }
}
