// Stand-in for the OpenIAB billing library, which can't be had here (see README).
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.onepf.oms.appstore.googleUtils.b;
import org.onepf.oms.appstore.googleUtils.e;
import org.onepf.oms.appstore.googleUtils.g;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for OpenIAB's OpenIabHelper (obfuscated name f). No app store can be reached here, so
 * nothing is ever paid: set-up succeeds, an inventory query lists the asked-for skus at one local
 * price and holds no purchase, and every purchase flow ends as cancelled by the user. Only a test
 * may add an owned purchase, through setOwnedForTest, or make billing unavailable, through
 * setUnavailableForTest. Like the real library, results are posted to
 * the main looper; none is delivered after c() (dispose).
 */
public class f {

    /** Options (obfuscated name c); the stand-in uses none of them. */
    public static class c {
        /** Options builder (obfuscated name a_2). */
        public static class a_2 {
            public a_2 b(int value) {
                return this;
            }

            public a_2 a(int value) {
                return this;
            }

            public a_2 a(String storeName, String publicKey) {
                return this;
            }

            public c a() {
                return new c();
            }
        }
    }

    /** Purchases the store reports as owned, keyed by sku; empty unless a test adds some. */
    private static final Map<String, e> owned = new LinkedHashMap<>();

    /** Set by a test: set-up fails as on a device without the store's billing service. */
    private static boolean unavailable;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** -1 before set-up, 0 once set up, 2 after dispose. */
    private int state = -1;

    public f(Context context, c options) {
    }

    /**
     * Test hook, never called by the app: the store reports these skus of the item type ("inapp"
     * or "subs") as owned from now on. No skus clears every owned purchase.
     */
    public static void setOwnedForTest(String itemType, String... skus) {
        if (skus.length == 0) {
            owned.clear();
        }
        for (String sku : skus) {
            String token = UUID.randomUUID().toString();
            owned.put(sku, new Purchase(itemType, "", sku, token,
                    "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}", ""));
        }
    }

    /** Test hook, never called by the app: set-up fails from now on while unavailable is true. */
    public static void setUnavailableForTest(boolean value) {
        unavailable = value;
    }

    public int a() {
        return state;
    }

    public void c() {
        state = 2;
    }

    /** startSetup */
    public void a(final b.b_2 listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (unavailable) {
                    listener.a(new IabResult(3, "Billing service unavailable on device."));
                    return;
                }
                state = 0;
                listener.a(new IabResult(0, "Setup successful."));
            }
        });
    }

    /** queryInventoryAsync with the obfuscated listener */
    public void a(boolean querySkuDetails, List<String> itemSkus, List<String> subsSkus, final b.c listener) {
        // There is no set-up check, so a query works before startSetup succeeds, while OpenIAB's
        // helper throws IllegalStateException.
        final Inventory inventory = inventory(querySkuDetails, itemSkus, subsSkus);
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(new IabResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** queryInventoryAsync with the real-name listener */
    public void a(boolean querySkuDetails, List<String> itemSkus, List<String> subsSkus,
                  final IabHelper.QueryInventoryFinishedListener listener) {
        final Inventory inventory = inventory(querySkuDetails, itemSkus, subsSkus);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** launchPurchaseFlow: no store can take payment, so the flow ends cancelled, unpaid. */
    public void a(Activity activity, String sku, String itemType, int requestCode, final b.a_2 listener,
                  String extraData) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(new IabResult(-1005, "User canceled."), null);
            }
        });
    }

    /** handleActivityResult: no store activity is ever started, so no result is ours. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private static Inventory inventory(boolean querySkuDetails, List<String> itemSkus, List<String> subsSkus) {
        Map<String, g> details = new HashMap<>();
        if (querySkuDetails) {
            addDetails(details, "inapp", itemSkus);
            addDetails(details, "subs", subsSkus);
        }
        return new Inventory(details, new HashMap<>(owned));
    }

    private static void addDetails(Map<String, g> details, String itemType, List<String> skus) {
        if (skus != null) {
            // Every sku gets this one price in the device locale's currency format (for example
            // "$0.99" in a US locale), while a real store gives each sku its own price.
            String price = NumberFormat.getCurrencyInstance().format(0.99);
            for (String sku : skus) {
                // The title is the sku and the description is empty, where a real store supplies
                // both.
                details.put(sku, new SkuDetails(itemType, sku, price, sku, ""));
            }
        }
    }

    private void post(final Runnable delivery) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state != 2) {
                    delivery.run();
                }
            }
        });
    }
}
