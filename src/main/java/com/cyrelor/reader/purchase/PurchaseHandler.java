/*
 * Binds a sku's description and price into a row, runs the billing purchase flow for it, and shows
 * the outcome on that row's button. Subclasses supply the sku id and request code passed to the
 * host's billing helper. bindViewHolder must run before a purchase completes, because the
 * completion callback reads the stored view holder, and every outcome ends with
 * refresher.refresh().
 */
package com.cyrelor.reader.purchase;

import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.reader.Application;
import com.cyrelor.reader.subscription.SkuDetails;
import com.tsunamituna.reader.R;

import org.onepf.oms.appstore.googleUtils.e;

/**
 * Launches the purchase flow for the selected sku and updates its row with the result.
 * Basic view holder binding takes place here.
 */
public abstract class PurchaseHandler {

    private static final String TAG = "PurchaseHandler";

    protected final PurchaseHost host;
    protected final Refreshable refresher;

    /**
     * The last holder passed to bindViewHolder; the purchase callback updates its button.
     */
    protected SkuViewHolder viewHolder;

    public PurchaseHandler(PurchaseHost host, Refreshable refresher) {
        this.refresher = refresher;
        this.host = host;
    }

    public void bindViewHolder(SkuDetails sku, SkuViewHolder viewHolder) {
        viewHolder.descriptionView.setText(sku.getDescription());
        viewHolder.priceView.setText(sku.getPrice());
        viewHolder.purchaseButton.setEnabled(true);

        // Store so we can use it later when the purchase flow finishes.
        this.viewHolder = viewHolder;
    }

    /**
     * Checks for an existing purchase and otherwise launches the purchase flow through the
     * host's billing helper.
     */
    public void startPurchase(final SkuDetails sku) {
        // A null sku is ignored and an already purchased one only shows a toast, so the billing
        // helper is called only for unpurchased skus.
        if (sku != null) {
            if (!sku.isPurchased()) {
                Log.d(TAG, "Launching purchase flow for infinite gas subscription.");
                // Passes the host activity, this subclass's sku id, the fixed type "subs", its
                // request code, the completion callback and an empty string to the helper's a
                // method.
                host.getBillingHelper().a(host.getActivity(), this.getSkuId(),
                        "subs", getRequestCode(), new org.onepf.oms.appstore.googleUtils.b.a_2() {
                    @Override
                    public void a(org.onepf.oms.appstore.googleUtils.c result,
                                  e purchase) {
                        Button btn = viewHolder.purchaseButton;
                        // When result.d() is true, the button switches to the error label and is
                        // disabled, and a long toast shows the error_purchase string with the sku
                        // title formatted in.
                        if (result.d()) {
                            btn.setText(Application.getAppContext().getString(R.string.iab_error));
                            btn.setEnabled(false);

                            Toast.makeText(Application.getAppContext(),
                                    String.format(Application.getAppContext().getString(R.string.error_purchase),
                                            sku.getTitle()), Toast.LENGTH_LONG).show();
                        } else {
                            // set the application to show this subscription has been purchased right away.
                            btn.setText(Application.getAppContext().getString(R.string.button_own));
                            // Marks the sku as owned at once by adding a UserSubscription built
                            // from purchase.c() and purchase.b() to the base application's list;
                            // the cast needs the app context to be com.cyrelor.base.Application.
                            btn.setEnabled(false);

                            ((com.cyrelor.base.Application) Application.getAppContext())
                                    .getSubscriptions().add(new UserSubscription(purchase.c(), "",
                                    true, "", purchase.b(), 2));
                        }
                        // Runs on both outcomes so the list redraws with the new button state.
                        refresher.refresh();
                    }
                }, "");
            } else {
                showAlreadyPurchased();
            }
        }
    }

    protected void showAlreadyPurchased() {
        Toast.makeText(Application.getAppContext(), R.string.alert_already_purchased,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Simple interface to call to refresh an adapter.
     */
    public interface Refreshable {

        public void refresh();
    }

    public abstract String getSkuId();

    public abstract String getSkuType();

    public abstract int getRequestCode();
}
