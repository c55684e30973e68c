/*
 * Looks up sku details by list position; SkuAdapter uses it to find the sku for a clicked row.
 */
package com.cyrelor.reader.provider;

import com.cyrelor.reader.subscription.SkuDetails;

/**
 * Simple interface that provides sku details.
 */
public interface SkuProvider {

    public SkuDetails getSku(int position);
}
