/*
 * One subscription as parsed from getUserSubscriptionData. Besides the sku and the unlocked
 * subscription id, it carries a validity flag, expiry text, the store order id and a status code.
 * The constructor sets all six fields.
 */
package com.cyrelor.base.net.models;

/**
 * A subscription the user holds: the store sku, and the id of the SubscriptionItem it unlocks.
 */
public class UserSubscription {
    public String sku;
    public String subscription;
    public boolean isValid;
    public String expires;
    public String orderId;
    public int status;

    public UserSubscription(String sku, String subscription, boolean isValid, String expires, String orderId, int status) {
        this.sku = sku;
        this.subscription = subscription;
        this.isValid = isValid;
        this.expires = expires;
        this.orderId = orderId;
        this.status = status;
    }
}
