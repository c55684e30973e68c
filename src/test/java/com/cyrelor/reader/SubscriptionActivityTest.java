/*
 * Opens SubscriptionActivity, lays out its offer list and finds each offer's row by the sku it
 * shows. The tests cover the full list with a buy attempt that fails, a single already-owned
 * offer, and billing being unavailable; values set through f during a test are reset in tearDown
 * so they do not reach the next test.
 */
package com.cyrelor.reader;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.tsunamituna.reader.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.f;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The subscription screen lists the configured offers through the billing stand-in, which never takes payment. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    @After
    public void tearDown() {
        // Runs after every test so ownership and availability set through f by one test start
        // empty again for the next.
        f.setOwnedForTest("subs");
        f.setUnavailableForTest(false);
    }

    private SubscriptionActivity start() throws Exception {
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class,
                SubscriptionActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        TestSupport.settle(1000);
        RecyclerView list = activity.findViewById(R.id.subscription_list);
        // A fixed measure and layout make the RecyclerView create its rows, which row and
        // getChildCount() depend on.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return activity;
    }

    private static View row(SubscriptionActivity activity, String sku) {
        RecyclerView list = activity.findViewById(R.id.subscription_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches when any visible text in it equals the sku; when none does, the error
            // lists every text shown so the failure tells which offers were listed.
            if (TestSupport.texts(list.getChildAt(i)).contains(sku)) return list.getChildAt(i);
        }
        throw new AssertionError(sku + " not listed: " + TestSupport.texts(list));
    }

    @Test
    public void offersListedAndBuyEndsUnpaid() throws Exception {
        SubscriptionActivity activity = start();
        List<String> offers = Arrays.asList("reader_unlimited_trimester", "reader_unlimited_six_months",
                "reader_unlimited_yearly");
        // Exactly three offers must be listed, and each must be found by its sku.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.subscription_list)).getChildCount());
        for (String sku : offers) row(activity, sku);
        Button buy = row(activity, offers.get(0)).findViewById(R.id.subscription_button_view);
        assertEquals("Buy", buy.getText().toString());
        // The attempt must end with the button reading "Store error", a toast naming the sku, no
        // subscriptions stored on the Application and the activity finishing.
        buy.performClick();
        TestSupport.settle(300);
        assertEquals("Store error", buy.getText().toString());
        assertEquals("reader_unlimited_trimester could not be purchased", ShadowToast.getTextOfLatestToast());
        assertTrue(((com.cyrelor.base.Application) RuntimeEnvironment.getApplication()).getSubscriptions()
                .getSubscriptions() == null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ownedOfferAloneListedAndNotBoughtAgain() throws Exception {
        f.setOwnedForTest("subs", "reader_unlimited_yearly");
        SubscriptionActivity activity = start();
        // With the yearly offer owned, only that row is listed, and buying it again only shows a
        // toast.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.subscription_list)).getChildCount());
        row(activity, "reader_unlimited_yearly").findViewById(R.id.subscription_button_view).performClick();
        assertEquals("You already own this.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void billingUnavailableShowsError() throws Exception {
        f.setUnavailableForTest(true);
        SubscriptionActivity activity = start();
        // When billing is unavailable the error view must be shown and the list gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subscription_error).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.subscription_list).getVisibility());
    }
}
