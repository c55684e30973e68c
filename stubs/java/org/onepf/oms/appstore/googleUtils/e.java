// Stand-in for the OpenIAB billing library, which can't be had here (see README).
package org.onepf.oms.appstore.googleUtils;

/**
 * Stand-in for OpenIAB's purchase (obfuscated name e): item type, order id, sku, purchase token,
 * original json and signature.
 */
public class e {
    private final String itemType;
    private final String orderId;
    private final String sku;
    private final String token;
    private final String json;
    private final String signature;

    /**
     * The fields are taken as given, while the real Purchase reads them from the JSON.
     */
    public e(String itemType, String orderId, String sku, String token, String json, String signature) {
        this.itemType = itemType;
        this.orderId = orderId;
        this.sku = sku;
        this.token = token;
        this.json = json;
        this.signature = signature;
    }

    public String a() {
        return itemType;
    }

    public String b() {
        return orderId;
    }

    public String c() {
        return sku;
    }

    public String d() {
        return token;
    }

    public String e() {
        return json;
    }

    public String f() {
        return signature;
    }
}
