/*
 * A progress button that shows the purchase state of an item bundle: owned, free download,
 * loading, error, a store price or unavailable. bind stores the ItemState and posts the choice of
 * label and enabled state to the UI thread. This requires the view's context to be an Activity.
 */
package com.cyrelor.base.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.ItemState;
import com.cyrelor.base.LoaderObservable;
import com.cyrelor.base.loaders.PurchaseManager;
import com.cyrelor.base.net.models.ItemBundle;

public class BundleButton extends ProgressButton {

    private ItemState bundle;

    public BundleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBundle(ItemState bundle) {
        this.bundle = bundle;
    }


    /**
     * The runnable reads the field when it runs, not when it is posted, so a later setBundle or
     * bind made before then changes what is shown.
     */
    public void bind(LoaderObservable bundle) {
        this.bundle = (ItemState) bundle;
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ItemBundle bundleObject = BundleButton.this.bundle.itemBundle;
                PurchaseManager.SkuEntry readyBundle = BundleButton.this.bundle.getReadyLoader();
                // A free bundle only needs its purchase record. If it is owned, the button is
                // disabled; anything else, including having no loader yet, offers a download.
                if (bundleObject.isFree()) {
                    if (readyBundle != null && readyBundle.hasPurchase()) {
                        setText(AppResources.StringRes.label_owned);
                        setEnabled(false);
                    }
                    else {
                        setText(AppResources.StringRes.download);
                        setEnabled(true);
                    }
                }
                else {
                    // A paid bundle is checked in this order, and the first match wins: owned, no
                    // loader yet, the loading flag, details not cached, a known price, and
                    // otherwise unavailable.
                    if (readyBundle != null && readyBundle.hasPurchase()) {
                        setText(AppResources.StringRes.label_owned);
                        setEnabled(false);
                    }
                    else if (readyBundle == null) {
                        setText(AppResources.StringRes.loading);
                        setEnabled(false);
                    }
                    else if (BundleButton.this.bundle.loading) {
                        // error flag is set
                        setText(AppResources.StringRes.iab_error);
                        setEnabled(false);
                    }
                    else if (!readyBundle.cached.get()) {
                        // Details are not cached yet. Need to wait
                        setText(AppResources.StringRes.loading);
                        setEnabled(false);
                    }
                    else if (readyBundle.skuDetails != null) {
                        // Only this branch shows the store price and leaves the button clickable.
                        setText(readyBundle.skuDetails.getPrice());
                        setEnabled(true);
                    }
                    else {
                        setText(AppResources.StringRes.unavailable);
                        setEnabled(false);
                    }
                }
            }
        });
    }

}
