package com.cyrelor.base.loaders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyrelor.base.Application;
import com.cyrelor.base.KeyConfig;
import com.cyrelor.base.LoaderObservable;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.StringHelper;
import com.cyrelor.base.dialogs.PostingLoader;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.AppConfig;
import com.cyrelor.base.net.models.FreePurchaseParams;
import com.cyrelor.base.net.models.CyrelorPurchase;
import com.cyrelor.base.net.models.PurchaseParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Merges store inventory with Cyrelor purchase records into SkuResult deliveries. One load can
 * deliver several results: cached purchases first, then inventory, then one per product id after
 * the server check.
 */
public class PurchaseManager extends PostingLoader<PurchaseManager.SkuResult> {

    /**
     * Holds either a sku map or an error message, and the other field is always null.
     */
    public static final class SkuResult {
        public final HashMap<String, SkuEntry> skus;
        public final String error;
        public SkuResult(HashMap<String, SkuEntry> skus) {
            this.skus = skus;
            this.error = null;
        }
        public SkuResult(String error) {
            this.skus = null;
            this.error = error;
        }
    }

    /**
     * Any of the three parts may be null. Unlike the other fields, cached can change after
     * construction, and updateSkuInfoCache sets it on an entry that is already in the cache.
     */
    public static final class SkuEntry {
        public final SkuDetails skuDetails;
        public final Purchase productDetails;
        public final CyrelorPurchase purchase;
        public final AtomicBoolean cached = new AtomicBoolean();
        public SkuEntry(SkuDetails newSkuDetails, Purchase newProductDetails, CyrelorPurchase newPurchase) {
            this(newSkuDetails, newProductDetails, newPurchase, false);
        }
        public SkuEntry(SkuDetails newSkuDetails, Purchase newProductDetails, CyrelorPurchase newPurchase, boolean flag) {
            skuDetails = newSkuDetails;
            productDetails = newProductDetails;
            purchase = newPurchase;
            cached.set(flag);
        }
        /**
         * Matches on sku id ignoring case, and also matches a plain String id.
         */
        @Override
        public boolean equals(Object entry) {
            if (entry == null) {
                return false;
            } else if (entry instanceof SkuEntry) {
                return ((SkuEntry)entry).skuDetails.a().equalsIgnoreCase(skuDetails.a());
            } else if (entry instanceof String) {
                return ((String)entry).equalsIgnoreCase(skuDetails.a());
            } else {
                return false;
            }
        }
        /**
         * True when either a Cyrelor purchase or a store purchase is attached. Store details
         * alone do not count.
         */
        public boolean hasPurchase() {
            return (purchase != null || productDetails != null);
        }
    }

    // SKU entries shared across loader instances, keyed by lowercase SKU id
    private static HashMap<String, SkuEntry> skuCache = new HashMap<>();

    private static final String TAG = "PurchaseManager";

    // private data
    private OpenIabHelper billingHelper;
    /**
     * Maps each product id to its sku ids, in any case. The keys are what the store is queried
     * with, while the sku sets are what results are built from.
     */
    private final HashMap<String, HashSet<String>> productIds;

    /**
     * A null map is replaced by an empty one, so productIds is never null after construction.
     */
    public PurchaseManager(Context context, HashMap<String, HashSet<String>> newProductIds) {
        super(context);
        if (newProductIds != null) {
            productIds = newProductIds;
        } else {
            productIds = new HashMap<>();
        }
        // Only the com.google.play store key is supplied.
        OpenIabHelper.Options billing = new OpenIabHelper.Options.Builder()
            .b(2).a(0)
            .addStoreKey("com.google.play", KeyConfig.primaryKey)
            .a();
        billingHelper = new OpenIabHelper(context, billing);
    }

    /**
     * After a reset the helper is gone. Every method guarded by billingHelper != null then does
     * nothing, and startPurchaseFlow reports onFailed.
     */
    @Override
    protected void onReset() {
        super.onReset();
        if (billingHelper != null) {
            billingHelper.c();
            billingHelper = null;
        }
    }

    // start the flow of operations
    @Override
    protected void loadData() {
        // Setup starts only when a() is non-zero; otherwise this load delivers nothing.
        if (billingHelper != null) {
            if (billingHelper.a() != 0) {
                // otherwise setup connection
                billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        onSetupFinished(result);
                    }
                });
            }
        }
    }

    /**
     * In the first branch the helper is released, so this instance delivers nothing more from
     * loadData.
     */
    public void onSetupFinished(IabResult result) {
        if (result.d()) {
            // Oh noes, there was a problem.
            Log.w(TAG, "onIabSetupFinished: failed");
            deliverResult(new SkuResult("setup failed"));
            if (billingHelper != null) {
                billingHelper.c();
                billingHelper = null;
            }
        } else {
            // With no product ids the store is not queried at all, and an empty map is delivered.
            if (productIds != null && productIds.size() == 0) {
                deliverResult(new SkuResult(new HashMap<String, SkuEntry>()));
            } else {
                refreshSkus();
            }
        }
    }

    /**
     * Ids are lowercased and de-duplicated before the query, e.g. "Sku_A" and "sku_a" become one
     * "sku_a".
     */
    public void queryInventory(HashSet<String> ids) {
        if (billingHelper != null) {
            HashSet<String> lowerCaseSet = new HashSet<String>();
            for (String skuId : ids) {
                lowerCaseSet.add(skuId.toLowerCase(Locale.US));
            }
            billingHelper.queryInventoryAsync(true, new LinkedList<String>(lowerCaseSet), new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory queryInventory) {
                    PurchaseManager.this.onQueryInventoryFinished(result, queryInventory);
                }
            });
        }
    }

    /**
     * Every configured sku gets an entry, even one the inventory does not know. For those, the
     * store details and store purchase are null.
     */
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        if (result.d()) {
            Log.w(TAG, "onQueryInventoryFinished: failed\n Reason: " + result.b());
            // reset() runs before the error is delivered, and it releases the billing helper
            // through onReset.
            reset();
            deliverResult(new SkuResult("query failed"));
        } else {
            HashMap<String, SkuEntry> skuInfoMap = new HashMap<>();
            for (String productIdKey : productIds.keySet()) {
                for (String skuId : productIds.get(productIdKey)) {
                    String lowerCaseSkuId = skuId.toLowerCase(Locale.US);

                    // pull an earlier version (could be null) that may have a record in skuCache
                    SkuEntry skuEntry = skuCache.get(lowerCaseSkuId);
                    CyrelorPurchase mfh = null;
                    if (skuEntry != null) {
                        mfh = skuEntry.purchase;
                    }

                    // pick up the latest sku details
                    SkuDetails skuDetails = inventory.a(lowerCaseSkuId);

                    // pick up any purchase details if it exists
                    Purchase pDetails = inventory.b(lowerCaseSkuId);

                    // store a fresh sku entry reflecting the latest inventory so far
                    skuEntry = new SkuEntry(skuDetails, pDetails, mfh);
                    skuInfoMap.put(lowerCaseSkuId, skuEntry);

                    // This replaces the cached entry, so a cached flag set earlier is lost; the
                    // new entry starts false.
                    skuCache.put(lowerCaseSkuId, skuEntry);
                }
            }

            // deliver the inventory-based results now, then verify purchases with the server
            deliverResult(new SkuResult(skuInfoMap));

            // Deferred to the handler, so the server lookup is not made inside the store callback
            // and comes after the inventory delivery above.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateSkuInfoCache();
                }
            });

        }
    }

    /**
     * Fails through the callback when the helper is missing or a() is non-zero. Otherwise the
     * store flow starts only if no existing Cyrelor purchase verifies.
     */
    private void startPurchaseFlow(final Activity activity, final String forSkuId, List<String> skuIds, final LoaderObservable.LoaderCallbacks callback) {
        if (billingHelper != null) {
            if (billingHelper.a() != 0) {
                callback.onFailed();
            } else {
                // look for an existing Cyrelor purchase before going to the store
                final String resolved = resolveSku(forSkuId, skuIds);
                ApiFactory.getApiClient(getContext()).purchase(StringHelper.join(skuIds, ','), new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        handlePurchaseList((List)o, response);
                    }
                    public void handlePurchaseList(List<CyrelorPurchase> allSkuEntries, Response response) {
                        checkCyrelorPurchases(activity, allSkuEntries, callback, forSkuId, resolved);
                    }
                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.w(TAG, "purchase(): failed purchase from Cyrelor");
                        callback.onFailed();
                    }
                });
                // Tracked as soon as the request is sent, before its outcome is known.
                Analytics.getInstance().trackPurchaseBegan(forSkuId, resolved);
            }
        } else {
            callback.onFailed();
        }
    }
    /**
     * With freeProduct, Cyrelor is asked to grant the resolved sku to the current user, and the
     * single returned purchase is checked like a list of one. Otherwise the store-backed flow
     * runs.
     */
    public void purchase(final Activity activity, final String forSkuId, List<String> skuIds, final LoaderObservable.LoaderCallbacks callback, boolean freeProduct) {
        if (freeProduct) {
            final String resolved = resolveSku(forSkuId, skuIds);
            FreePurchaseParams fpp = new FreePurchaseParams(resolved, Application.properties.getUserId());
            ApiFactory.getApiClient(getContext()).purchase(fpp, new Callback() {
                @Override
                public void success(Object o, Response response) {
                    handlePurchase((CyrelorPurchase)o, response);
                }
                public void handlePurchase(CyrelorPurchase newPurchase, Response response) {
                    ArrayList<CyrelorPurchase> skuWrapper = new ArrayList<>();
                    skuWrapper.add(newPurchase);
                    checkCyrelorPurchases(activity, skuWrapper, callback, forSkuId, resolved);
                }
                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.w(TAG, "purchase(): failed purchase from Cyrelor");
                    callback.onFailed();
                }
            });
        } else {
            startPurchaseFlow(activity, forSkuId, skuIds, callback);
        }
    }
    /**
     * Returns without any callback when the activity is gone or the helper has been released.
     */
    private void checkCyrelorPurchases(Activity activity, List<CyrelorPurchase> allSkuEntries, LoaderObservable.LoaderCallbacks callback, final String forSkuId, final String resolved) {
        if (activity == null) {
            return;
        }
        if (billingHelper == null) {
            return;
        }
        // use the first Cyrelor purchase with a valid receipt, otherwise start the store purchase flow
        boolean missingPurchaseDetails = true;
        // An empty list goes straight to the store flow. Purchases whose receipts do not verify
        // are skipped.
        java.util.Iterator<CyrelorPurchase> itr = allSkuEntries.iterator();
        while (itr.hasNext()) {
            CyrelorPurchase mfhSkuEntry = itr.next();
            Log.i(TAG, "purchase(): cyrelor complete");

            // first checking that the receipt is what it says it is
            if (mfhSkuEntry.verifyReceipt(mfhSkuEntry.receipt, KeyConfig.publicKeyTemplate, mfhSkuEntry.json)) {
                // then caching for immediate notification
                SkuEntry skuEntry = cacheSku(mfhSkuEntry);

                // then broadcast the success
                Analytics.getInstance().trackPurchaseCompleted(forSkuId, mfhSkuEntry.skuId);
                callback.onLoadedItem(mfhSkuEntry.skuId, skuEntry);

                missingPurchaseDetails = false;
                break;
            }
        }
        if (missingPurchaseDetails) {
            Log.i(TAG, "purchase(): no Cyrelor purchase, continuing");
            // The activity must forward its results to onActivityResult for this flow to finish.
            billingHelper.launchPurchaseFlow(activity, resolved.toLowerCase(Locale.US), 42, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    onPurchaseFinished(forSkuId, resolved, result, info, callback);
                }
            });
        }
    }
    /**
     * A cancel is reported through onCleared and any other error through onFailed, each with its
     * own analytics event.
     */
    private void onPurchaseFinished(final String forSkuId, final String resolved, IabResult result, final Purchase info, final LoaderObservable.LoaderCallbacks callback) {
        if (result.d()) {
            // handle error; -1005 is the user cancelling the purchase flow
            if (result.a() == -1005) {
                Log.i(TAG, "onIabPurchaseFinished: canceled");
                callback.onCleared();
                Analytics.getInstance().trackPurchaseCanceled(forSkuId, resolved);
            } else {
                Log.i(TAG, "onIabPurchaseFinished: failed");
                callback.onFailed();
                Analytics.getInstance().trackPurchaseFailed(forSkuId, resolved);
            }
        } else {
            // we have a GooglePlay success notice here
            Log.i(TAG, "onIabPurchaseFinished: complete");

            Analytics.getInstance().trackPurchaseReceived(forSkuId, resolved);

            // register the store purchase with Cyrelor and verify the returned receipt
            PurchaseParams purchaseDetails = new PurchaseParams(resolved, info.e(), info.f());
            // An existing order id just gets a prefix, e.g. "123" becomes "google-123". An empty
            // one uses a test prefix plus the first 32 characters of info.d().
            String orderId = info.b();
            if (orderId.isEmpty()) {
                orderId = "google-test-" + info.d().substring(0, 32);
            } else {
                orderId = "google-" + orderId;
            }
            // If the server call fails, the failure is only logged and tracked. An unverified
            // receipt gets neither a callback nor tracking.
            ApiFactory.getApiClient(getContext()).purchase(orderId, purchaseDetails, new Callback() {
                @Override
                public void success(Object o, Response response) {
                    handleWebPurchase((CyrelorPurchase)o, response);
                }
                public void handleWebPurchase(CyrelorPurchase mfhSkuInfo, Response response) {
                    Log.i(TAG, "onIabPurchaseFinished: web complete");

                    // verify the receipt
                    if (mfhSkuInfo.verifyReceipt(mfhSkuInfo.receipt, KeyConfig.publicKeyTemplate, mfhSkuInfo.json)) {
                        SkuEntry skuEntry = cacheSku(mfhSkuInfo);
                        Analytics.getInstance().trackPurchaseCompleted(forSkuId, mfhSkuInfo.skuId);

                        // broadcast completion
                        callback.onLoadedItem(mfhSkuInfo.skuId, skuEntry);
                    }
                }
                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.i(TAG, "onIabPurchaseFinished: web failure", retrofitError);
                    Analytics.getInstance().trackPurchaseFailed(forSkuId, resolved);
                }
            });
        }
    }

    /**
     * The cache key is the lowercased sku id. Store details from an existing entry are kept, the
     * Cyrelor purchase is replaced, and the result is always marked cached.
     */
    public static SkuEntry cacheSku(CyrelorPurchase mfhSkuEntry) {
        // cache a verified purchase, keeping any store details already known for the sku
        SkuEntry usefulSkuEntry;
        SkuEntry existingEntry = skuCache.get(mfhSkuEntry.skuId.toLowerCase(Locale.US));
        if (existingEntry != null) {
            usefulSkuEntry = new SkuEntry(existingEntry.skuDetails, existingEntry.productDetails, mfhSkuEntry, true);
        } else {
            usefulSkuEntry = new SkuEntry(null, null, mfhSkuEntry, true);
        }
        skuCache.put(mfhSkuEntry.skuId.toLowerCase(Locale.US), usefulSkuEntry);
        return usefulSkuEntry;
    }
    /**
     * The cache is static, so this clears it for every PurchaseManager instance.
     */
    public static void clearCache() {
        skuCache.clear();
    }

    /**
     * Returns false whenever the billing helper has been released.
     */
    public boolean onActivityResult(int requestCode, int resultCode, final Intent data) {
        return (billingHelper != null && billingHelper.handleActivityResult(requestCode, resultCode, data));
    }

    public void refreshSkus() {
        {
            // broadcast cached entries for the requested ids before querying the inventory
            HashMap<String, SkuEntry> previousKnowledge = new HashMap<>();
            for (String productIdKey : productIds.keySet()) {
                for (String skuId : productIds.get(productIdKey)) {
                    // enumerating ids instead of the cache so that we don't introduce extra items
                    String lowerCaseSkuId = skuId.toLowerCase(Locale.US);

                    // only broadcast entries that carry a purchase
                    SkuEntry entry = skuCache.get(lowerCaseSkuId);
                    if (entry != null && entry.hasPurchase()) {
                        previousKnowledge.put(lowerCaseSkuId, entry);
                    }
                }
            }
            // Nothing is delivered early when no cached entry for the configured skus carries a
            // purchase.
            if (previousKnowledge.size() > 0) {
                deliverResult(new SkuResult(previousKnowledge));
            }
        }
        // then on with the live update
        queryInventory(new HashSet<>(productIds.keySet()));
    }

    /**
     * Makes one Cyrelor request per product id. Each response delivers the verified purchases it
     * returned, then the whole shared cache.
     */
    private void updateSkuInfoCache() {
        // query Cyrelor for the purchases of each product id's skus and update the cache
        Set<String> productIdKeys = productIds.keySet();
        List<String> productIdKeysList = new ArrayList<String>(productIdKeys);
        for (final String productId : productIdKeysList) {
            Set<String> skus = productIds.get(productId);
            List<String> skuList = new ArrayList<String>(skus);
            ApiFactory.getApiClient(getContext()).purchase(StringHelper.join(skuList, ','), new Callback() {
                @Override
                public void success(Object o, Response response) {
                    handleSkuInfo((List)o, response);
                }
                public void handleSkuInfo(List<CyrelorPurchase> allSkuEntries, Response response) {
                    HashMap<String, SkuEntry> allPricedEntries = new HashMap<>();
                    java.util.Iterator<CyrelorPurchase> itr = allSkuEntries.iterator();
                    while (itr.hasNext()) {
                        CyrelorPurchase mfhSkuEntry = itr.next();
                        // first checking that the receipt is what it says it is
                        if (mfhSkuEntry.verifyReceipt(mfhSkuEntry.receipt, KeyConfig.publicKeyTemplate, mfhSkuEntry.json)) {
                            SkuEntry skuEntry = cacheSku(mfhSkuEntry);
                            // This map uses the server's sku id as given, unlike the lowercased
                            // cache keys.
                            allPricedEntries.put(mfhSkuEntry.skuId, skuEntry);
                        }
                    }

                    if (allPricedEntries.size() > 0) {
                        deliverResult(new SkuResult(allPricedEntries));
                    }

                    {
                        // mark the product id's entry as cached and deliver the whole cache
                        SkuEntry skuEntry = skuCache.get(productId.toLowerCase(Locale.US));
                        if (skuEntry != null) {
                            skuEntry.cached.set(true);
                            skuCache.put(productId, skuEntry);
                        }
                        // Delivers the static skuCache map itself, so later cache writes are
                        // visible through this result.
                        deliverResult(new SkuResult(skuCache));
                    }
                }
                @Override
                public void failure(RetrofitError retrofitError) {
                    // A failed request delivers nothing, and earlier results are left as they
                    // were.
                    Log.w(TAG, "updateSkuInfoCacheForIds(): failed to update from Cyrelor");
                    Log.d(TAG, "ids: " + productIds);
                }
            });
        }
    }

    // query helpers
    public static String resolveSku(String forSkuId, List<String> skuIds) {
        // resolve the store sku: a configured override first, otherwise the first sku
        //     matching a known prefix, otherwise the id itself with '-' replaced by '_'
        AppConfig appConfig = Application.appConfigState.config;
        AppConfig.Sku skuOverride = null;
        if (appConfig != null) {
            skuOverride = appConfig.sku;
        }

        // This default is used when nothing else matches, e.g. "my-book-1" becomes "my_book_1".
        String result = forSkuId.replace("-", "_");
        Boolean foundInOverride = false;
        // Override keys must match the id exactly, including case and dashes.
        if (skuOverride != null && skuOverride.override != null && skuOverride.override.containsKey(forSkuId)) {
            // then we have a match to return to the callee
            result = skuOverride.override.get(forSkuId);
            foundInOverride = true;
        }
        // The prefix search runs only with two or more sku ids; a single id falls back to the
        // default.
        if (!foundInOverride && skuIds != null && skuIds.size() > 1) {
            List<String> validPrefixes = Application.properties.getIapProducts();
            if (skuOverride != null && skuOverride.prefix != null) {
                validPrefixes.addAll(skuOverride.prefix);
            }
            Boolean foundId = false;
            // Prefixes are tried in order, so the first matching prefix wins over the order of the
            // skus. With prefixes ["p","q"] and skus ["q1","p1"], "p1" is chosen.
            for (String prefix : validPrefixes) {
                for (String skuId : skuIds) {
                    if (skuId.startsWith(prefix)) {
                        foundId = true;
                        result = skuId;
                        break;
                    }
                }
                if (foundId) {
                    break;
                }

            }
        }

        // The result is always lowercased, override values included.
        return result.toLowerCase(Locale.US);
    }
}
