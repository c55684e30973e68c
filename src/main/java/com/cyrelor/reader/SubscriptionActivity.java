/*
 * Hosts the subscription screen inside the drawer layout and owns the billing helper used by the
 * SubscriptionDialogFragment in the layout. onCreate builds the helper and starts its setup
 * asynchronously. The setup callback records the outcome in setupDone. It then either tells the
 * fragment billing is ready, passing this activity as the PurchaseHost, or makes the fragment show
 * an error. isConnected reports false until that callback has succeeded; activity results are
 * offered to the helper first, and refresh closes the screen.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.cyrelor.base.KeyConfig;
import com.cyrelor.reader.fragments.SubscriptionDialogFragment;
import com.cyrelor.reader.purchase.PurchaseHandler;
import com.cyrelor.reader.purchase.PurchaseHost;
import com.tsunamituna.reader.R;

import java.util.concurrent.atomic.AtomicBoolean;

import org.onepf.oms.appstore.googleUtils.c;
import org.onepf.oms.f;

public class SubscriptionActivity extends DrawerActivity implements PurchaseHost, PurchaseHandler
        .Refreshable {
    private static final String TAG =
            "com.cyrelor.reader." + SubscriptionActivity.class.getSimpleName();

    // The helper object
    private f iabHelper;
    /**
     * Looked up from the layout in onCreate before setup starts, so the setup callback can reach
     * it.
     */
    private SubscriptionDialogFragment subscriptionFragment;
    /**
     * Atomic because the setup callback writes it and isConnected reads it; it starts false and
     * stays false if setup fails.
     */
    private AtomicBoolean setupDone = new AtomicBoolean(false);

    // Listener that's called when we finish querying the items and subscriptions we own
    private org.onepf.oms.appstore.googleUtils.b.c inventoryListener =
            new org.onepf.oms.appstore.googleUtils.b.c() {
        @Override
        public void a(c result, org.onepf.oms.appstore.googleUtils.d inventory) {
            Log.d(TAG, "Query inventory finished.");
        }
    };

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initContent(savedInstanceState, R.layout.activity_subscription);
        setToolbarTitle(getString(R.string.subscriptions_title));

        subscriptionFragment = (SubscriptionDialogFragment) getFragmentManager().findFragmentById
                (R.id.subscription_fragment);

        // Create new billing helper
        f.c.a_2 ope = new f.c.a_2().b(2).a(0).a("com.google.play", KeyConfig.primaryKey);
        iabHelper = new f(this, ope.a());

        // Start setup. This is asynchronous, and the specified Listener will be called once setup
        // completes
        Log.d(TAG, "Starting setup.");
        // Captured so the anonymous callback can pass the activity to onBillingReady, because
        // inside the callback this refers to the listener.
        final SubscriptionActivity activity = this;
        iabHelper.a(new org.onepf.oms.appstore.googleUtils.b.b_2() {
            @Override
            public void a(c result) {
                Log.d(TAG, "Setup finished.");

                // When result.c() is false the branch returns before onBillingReady, so one setup
                // run gives the fragment either showError or onBillingReady, never both.
                if(!result.c()) {
                    // Oh noes, there was a problem.
                    setupDone.set(false);
                    subscriptionFragment.showError();
                    return;
                }
                setupDone.set(true);
                subscriptionFragment.onBillingReady(activity);
            }
        });
    }

    /***************
     * Menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return createOptionsMenuWithId(menu, R.menu.browse, R.menu.browse_debug);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the drawer extra set by newIntent, falling back to 0.
        selectMenuItem(getIntent().getIntExtra("extra_selected_drawer_item", 0));
    }

    public static Intent newIntent(Context context) {
        Intent i = new Intent(context, SubscriptionActivity.class);
        i.putExtra("extra_selected_drawer_item", 11);
        return i;
    }

    /***************
     * Store Billing
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Logs every launch, then delegates unchanged.
        Log.d(TAG, "startActivityForResult() intent: " + intent + " requestCode: " + requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult() requestCode: " + requestCode + " resultCode: " + resultCode
                + " data: " + data);
        // The helper sees every result first; only results it does not consume reach the
        // superclass.
        if(!iabHelper.a(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Reports the stored setup outcome, which is false while setup is still running.
     */
    @Override
    public boolean isConnected() {
        return setupDone.get();
    }

    @Override
    public f getBillingHelper() {
        return iabHelper;
    }

    @Override
    public void refresh() {
        // Refreshing closes the activity rather than reloading its content.
        finish();
    }

    @Override
    public Activity getActivity() {
        // Lets PurchaseHost callers reach this activity as an Activity.
        return this;
    }
}
