// Stand-in for the OpenIAB billing library, which can't be had here (see README).
package org.onepf.oms.appstore.googleUtils;

/**
 * Stand-in for OpenIAB's sku details (obfuscated name g): sku, item type ("inapp" or "subs"),
 * price, title and description.
 */
public class g {
    private final String itemType;
    private final String sku;
    private final String price;
    private final String title;
    private final String description;

    public g(String itemType, String sku, String price, String title, String description) {
        this.itemType = itemType;
        this.sku = sku;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String a() {
        return sku;
    }

    public String b() {
        return itemType;
    }

    public String c() {
        return price;
    }

    public String d() {
        return title;
    }

    public String e() {
        return description;
    }

    @Override
    public String toString() {
        // The real SkuDetails prints its raw JSON here, not these fields.
        return "SkuDetails:" + itemType + ":" + sku + ":" + price;
    }
}
