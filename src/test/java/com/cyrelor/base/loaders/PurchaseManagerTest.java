package com.cyrelor.base.loaders;

import android.app.Activity;
import android.content.Loader;

import com.cyrelor.base.LoaderObservable;
import com.cyrelor.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** J32: PurchaseManager prices a paid work through the billing stand-in, and its purchase ends unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        PurchaseManager.clearCache();
    }

    @Test
    public void priceListedAndPurchaseEndsUnpaid() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, HashSet<String>> ids = new HashMap<>();
        ids.put("w_0b02", new HashSet<>(Collections.singleton("w_0b02")));
        PurchaseManager manager = new PurchaseManager(activity, ids);
        final List<PurchaseManager.SkuResult> results = new ArrayList<>();
        manager.registerListener(1, new Loader.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(Loader loader, Object data) {
                results.add((PurchaseManager.SkuResult) data);
            }
        });
        manager.startLoading();
        TestSupport.settle(2000);
        PurchaseManager.SkuEntry entry = results.get(0).skus.get("w_0b02");
        assertEquals("$0.99", entry.skuDetails.getPrice());
        assertFalse(entry.hasPurchase());

        final List<String> outcome = new ArrayList<>();
        manager.purchase2(activity, "w-0b02", Collections.singletonList("w_0b02"),
                new LoaderObservable.LoaderCallbacks() {
                    @Override
                    public void onLoadedItem(String id, PurchaseManager.SkuEntry skuEntry) {
                        outcome.add("paid " + id);
                    }

                    @Override
                    public void onCleared() {
                        outcome.add("cleared");
                    }

                    @Override
                    public void onFailed() {
                        outcome.add("failed");
                    }
                }, false);
        TestSupport.settle(2000);
        assertEquals(Collections.singletonList("cleared"), outcome);
        for (PurchaseManager.SkuResult result : results) {
            assertFalse(result.skus.get("w_0b02").hasPurchase());
        }
    }
}
