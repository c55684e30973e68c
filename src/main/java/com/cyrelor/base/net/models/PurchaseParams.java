/*
 * Immutable JSON body for ApiClient's purchase(orderId, params) call; Gson sends the three fields
 * under their own names.
 */
package com.cyrelor.base.net.models;

/**
 * A store purchase to register: the sku, the store's purchase data and its signature.
 */
public class PurchaseParams {
    public final String sku;
    public final String data;
    public final String signature;

    public PurchaseParams(String sku, String data, String signature) {
        this.sku = sku;
        this.data = data;
        this.signature = signature;
    }
}
