/*
 * Drives PurchaseManager against the test server and the billing library present under
 * Robolectric. One test lists SKU w_0b02 through SubscriptionLoaderTest.load, buys work w-0b02,
 * and expects onCleared with no entry gaining a purchase. The other claims free work w-0a01 twice:
 * signed out it gets onFailed, and after signing in through ApiClient it gets onCleared. setUp
 * clears PurchaseManager's cache so entries from an earlier test are not reused. The purchase
 * helper records each callback as a word, so outcomes compare as lists.
 */
package com.cyrelor.base.loaders;

import android.app.Activity;

import com.cyrelor.base.LoaderObservable;
import com.cyrelor.base.account.UserSession;
import com.cyrelor.base.core.util.StringHelper;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.SigninParams;
import com.cyrelor.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * PurchaseManager prices a paid work through the billing stand-in, and its purchase ends
 * unpaid; a free claim reaches the server, whose unsigned receipt leaves it unpaid too.
 */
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
        // Map keys and SKUs use underscores (w_0b02), unlike the work id w-0b02 that is passed to
        // purchase.
        ids.put("w_0b02", new HashSet<>(Collections.singleton("w_0b02")));
        PurchaseManager manager = new PurchaseManager(activity, ids);
        List<PurchaseManager.SkuResult> results = SubscriptionLoaderTest.load(manager);
        PurchaseManager.SkuEntry entry = results.get(0).skus.get("w_0b02");
        assertFalse(entry.hasPurchase());

        List<String> outcome = purchase(manager, activity, "w-0b02", Collections.singletonList("w_0b02"), false);
        // Exactly one callback, onCleared, must arrive; neither onLoadedItem nor onFailed may be
        // called.
        assertEquals(Collections.singletonList("cleared"), outcome);
        // Every result the loader delivered is checked, because the list keeps filling while the
        // looper runs.
        for (PurchaseManager.SkuResult result : results) {
            assertFalse(result.skus.get("w_0b02").hasPurchase());
        }
    }

    @Test
    public void freeClaimReachesServerButStaysUnverified() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseManager manager = new PurchaseManager(activity, new HashMap<String, HashSet<String>>());
        // This test starts loading on its own and settles for 500 ms, whereas the paid test is
        // started through SubscriptionLoaderTest.load.
        manager.startLoading();
        TestSupport.settle(500);
        // Signed out, the free claim ends in onFailed.
        assertEquals(Collections.singletonList("failed"),
                purchase(manager, activity, "w-0a01", new ArrayList<String>(), true));

        final List<Object> answers = new ArrayList<>();
        ApiClient client = ApiFactory.getApiClient(activity);
        // The password is sent as StringHelper.md5Hex of the plain text; answers only gathers the
        // reply and is never checked.
        client.signIn(new SigninParams("reader@example.com", StringHelper.md5Hex("secret123")), collect(answers));
        TestSupport.settle(1000);
        // Signed in, the claim reaches the server, but its receipt is unsigned, so the outcome is
        // onCleared rather than onLoadedItem.
        assertEquals(Collections.singletonList("cleared"),
                purchase(manager, activity, "w-0a01", new ArrayList<String>(), true));
        // Clearing the session and signing out keeps later tests from starting signed in.
        UserSession.getInstance(activity).clear();
        ApiFactory.signOut(activity);
    }

    private static Callback collect(final List<Object> answers) {
        return new Callback<Object>() {
            @Override
            public void success(Object answer, Response response) {
                answers.add(answer);
            }

            @Override
            public void failure(RetrofitError error) {
                answers.add(error);
            }
        };
    }

    private static List<String> purchase(PurchaseManager manager, Activity activity, String id, List<String> skus,
                                         boolean free) throws InterruptedException {
        final List<String> outcome = new ArrayList<>();
        manager.purchase(activity, id, skus,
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
                }, free);
        // Settling for 2000 ms lets the purchase finish before the outcome is read; an empty list
        // means no callback arrived in time.
        TestSupport.settle(2000);
        return outcome;
    }
}
