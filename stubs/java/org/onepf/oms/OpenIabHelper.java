// Stand-in for the OpenIAB billing library, which can't be had here (see README).
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.b;
import org.onepf.oms.appstore.googleUtils.e;

import java.util.List;

/**
 * Stand-in for OpenIAB's OpenIabHelper under its real name, as PurchaseManager calls it. It is the
 * same unpaid store as f, which does the work.
 */
public class OpenIabHelper extends f {

    public static class Options extends c {
        public static class Builder {
            public Builder b(int value) {
                return this;
            }

            public Builder a(int value) {
                return this;
            }

            /**
             * The key is dropped here, while OpenIAB keeps store keys to verify purchase
             * signatures.
             */
            public Builder addStoreKey(String storeName, String publicKey) {
                return this;
            }

            public Options a() {
                return new Options();
            }
        }
    }

    public OpenIabHelper(Context context, Options options) {
        super(context, options);
    }

    public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        a(new b.b_2() {
            @Override
            public void a(org.onepf.oms.appstore.googleUtils.c result) {
                listener.onIabSetupFinished((IabResult) result);
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    IabHelper.QueryInventoryFinishedListener listener) {
        a(querySkuDetails, moreSkus, null, listener);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final IabHelper.OnIabPurchaseFinishedListener listener) {
        a(activity, sku, "inapp", requestCode, new b.a_2() {
            @Override
            public void a(org.onepf.oms.appstore.googleUtils.c result, e purchase) {
                listener.onIabPurchaseFinished((IabResult) result, (Purchase) purchase);
            }
        }, "");
    }

    /**
     * This always returns false, while OpenIAB returns true for its own purchase flow's request
     * code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return a(requestCode, resultCode, data);
    }
}
