/*
 * Tracks one work's download and entitlement and drives the path from a download request to a
 * running download. startDownload checks subscription limits and availability, then either
 * requests the script directly or asks the listener to pick a purchase option. The picked option
 * comes back through onOptionResolved. requestScript expects the API to answer with a 302; it
 * updates subscriptions and posts handleRedirect, which starts the store download from the
 * Location header and observes its status. update reacts to status changes, fires onReady once a
 * started download is ready, and passes changes on to this object's own observers.
 */
package com.cyrelor.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.cyrelor.base.account.ReaderPrefs;
import com.cyrelor.base.account.SubscriptionStore;
import com.cyrelor.base.account.UserSession;
import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.asset.WorkContentStore;
import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.dialogs.TitleDividerDialog;
import com.cyrelor.base.loaders.PurchaseManager;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.CyrelorPurchase;
import com.cyrelor.base.net.models.SubscriptionItem;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.net.models.Work;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

public final class WorkDownloader extends LoaderObservable implements Observer {
    private final static String TAG = WorkDownloader.class.getSimpleName();
    public final int position;
    public final Work work;
    /**
     * Reloaded from ReaderPrefs by reload.
     */
    public ReaderPrefs.ReadPosition lastRead;
    /**
     * The store's status for this work. It is observed only while not COMPLETE, and is replaced by
     * refreshDownloadStatus and by handleRedirect.
     */
    public AssetProvider.LoadStatus downloadStatus;
    /**
     * True only when a complete local copy exists and either it cannot be read back or its
     * latestVersion differs from this work's. An IOException during the check leaves it false.
     */
    public boolean updateAvailable;
    public WorkDownloadListener listener;

    private final Context context;
    /**
     * Receives posted work: option results, redirect handling, toasts, and the observer
     * notifications sent from update.
     */
    private final Handler handler;
    /**
     * Set by handleRedirect once a download starts. It is cleared when onReady fires, on error or
     * cancel, on cancelDownload, and when the script request fails, so onReady fires at most once
     * per started download.
     */
    private boolean readyPending = false;
    /**
     * Purchase options gathered through addOption; clear swaps in a new empty list.
     */
    private ArrayList<PurchaseManager.SkuEntry> pendingOptions;
    /**
     * Set true by clear and back to false by addOption.
     */
    public boolean cancelled;
    /**
     * Lets update notify observers on the handler's thread instead of the thread that changed the
     * status.
     */
    private final Runnable notifyRunnable;

    public WorkDownloader(Context context, Handler handler, int position, Work work) {
        this.context = context;
        this.handler = handler;
        this.position = position;
        this.work = work;

        pendingOptions = new ArrayList<>();
        cancelled = false;

        notifyRunnable = new Runnable() {
            @Override
            public void run() {
                setChanged();
                notifyObservers();
            }
        };

        // Loading here means lastRead, downloadStatus and updateAvailable are filled, and an
        // unfinished download is already observed, before any caller uses the object.
        reload();
    }

    public void reload() {
        lastRead = ReaderPrefs.getInstance(context).getLastRead(work.id);
        refreshDownloadStatus();
    }

    /**
     * Stops outgoing callbacks by dropping the listener and unregistering from the status. This
     * object's own observers stay attached.
     */
    public void detach() {
        listener = null;
        if(null != downloadStatus) {
            downloadStatus.deleteObserver(this);
        }
    }

    public void setListener(WorkDownloadListener listener) {
        this.listener = listener;
    }

    public void clear() {
        pendingOptions = new ArrayList<>();
        cancelled = true;
        setChanged();
        notifyObservers();
    }

    public void addOption(String productId, PurchaseManager.SkuEntry option) {
        // A call without a product id is ignored; the option itself is stored even when null, and
        // selectOption skips null entries.
        if(null == productId)
            return;
        pendingOptions.add(option);
        cancelled = false;
        setChanged();
        notifyObservers();
    }

    /** Select the most preferable purchase option, favoring an actual purchase. */
    public PurchaseManager.SkuEntry selectOption() {
        // Example: with [A having details only, B having a purchase], B is returned. With [A with
        // details, C with details], A is returned. With no usable entries, null is returned.
        PurchaseManager.SkuEntry firstAvail = null;
        PurchaseManager.SkuEntry firstDetails = null;
        for(PurchaseManager.SkuEntry e : pendingOptions) {
            if(null != e) {
                if(e.hasPurchase() && null == firstAvail) {
                    firstAvail = e;
                }
                if(null != e.skuDetails && null == firstDetails) {
                    firstDetails = e;
                }
            }
        }
        if(null != firstAvail)
            return firstAvail;
        if(null != firstDetails)
            return firstDetails;
        return null;
    }

    public void refreshDownloadStatus() {
        // The old status is always unregistered first, so a status is never observed twice.
        if(null != downloadStatus) {
            downloadStatus.deleteObserver(this);
        }

        final WorkContentStore store = WorkContentStore.getInstance();
        downloadStatus = store.getStatus(work.id);
        updateAvailable = false;
        // A null status means the store has nothing for this work, and updateAvailable stays
        // false.
        if(null != downloadStatus) {
            if(downloadStatus.getState() == AssetProvider.LoadStatus.LoadState.COMPLETE) {
                try {
                    final Work localWork = store.loadWork(work.id);
                    updateAvailable = (null == localWork || !localWork.latestVersion.equals(work.latestVersion));
                } catch(IOException e) {
                    Log.w(TAG, "refreshDownloadStatus: updateAvailable check failed", e);
                }
            } else {
                // Only an unfinished download is observed; a complete one needs no further
                // updates.
                downloadStatus.addObserver(this);
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // No status means there is nothing to react to, and observers are not notified either.
        if(null == downloadStatus) {
            return;
        }

        // States other than COMPLETE, ERROR and CANCELED do nothing here.
        switch(downloadStatus.getState()) {
            case COMPLETE:
                downloadStatus.deleteObserver(this);
                break;
            case ERROR:
                // ERROR has no break: after the toast it runs the CANCELED steps too.
                showError(R.string.error_download);
            case CANCELED:
                readyPending = false;
                if(null != work && null != work.id) {
                    if(Application.properties.isSubscriptionEnabled()) {
                        final Application app = (Application) context.getApplicationContext();
                        final SubscriptionStore subStore = app.getSubscriptions();
                        subStore.unsubscribeWork(work.id);
                    }
                    // This may replace downloadStatus, so the ready check below reads the
                    // refreshed status.
                    refreshDownloadStatus();
                }
                break;
        }

        if(readyPending && null != downloadStatus && downloadStatus.isReady() && null != listener) {
            Log.d(TAG, "update: firing onReady: work="+work.id);
            readyPending = false;
            listener.onReady(work);
        }

        if(null != handler && null != notifyRunnable) {
            // Notification always goes through the handler, on its thread, rather than directly
            // from the status's thread.
            handler.post(notifyRunnable);
        }
    }

    public void cancelDownload() {
        // Cleared before cancelling, so a status update caused by the cancel cannot fire onReady.
        readyPending = false;
        WorkContentStore.getInstance().cancelDownload(work.id);
    }

    public void startDownload() {
        final Work.Availability availability = work.availability();
        PurchaseManager.SkuEntry purchase = null;
        // Looks for an option whose details match a sku, ignoring case, and that holds a purchase.
        // The break leaves only the inner loop, so a match for a later sku replaces one for an
        // earlier sku.
        for(String sku : work.skus) {
            for(PurchaseManager.SkuEntry e : CollectionUtils.orEmpty(pendingOptions)) {
                if(null != e.skuDetails && e.skuDetails.getSku().equalsIgnoreCase(sku) && e.hasPurchase()) {
                    purchase = e;
                    break;
                }
            }
        }

        final AppProperties properties = Application.properties;
        if(properties.isSubscriptionEnabled()) {
            final int subLimit = properties.getSubscriptionLimit();
            final Application app = (Application) context.getApplicationContext();
            final SubscriptionStore subStore = app.getSubscriptions();

            if(properties.isGoogleSubscriptionEnabled()) {
                if(null != subStore) {
                    final List<UserSubscription> subs = subStore.getSubscriptions();
                    // A subscribed user under the limit gets the script at once, skipping the
                    // availability checks below. Example: with a limit of 5, a count of 5 calls
                    // notifyPurchaseNeeded and a count of 4 calls requestScript. With no
                    // subscriptions, the code falls through.
                    if(null != subs && !subs.isEmpty() && subStore.isSubscribed()) {
                        final long subCount = subStore.countSubscriptions();
                        if(subCount >= subLimit) {
                            notifyPurchaseNeeded(subLimit);
                            return;
                        } else {
                            requestScript(purchase);
                            return;
                        }
                    }
                }
            } else {
                final CyrelorPurchase cyrelorPurchase = (null != purchase) ? purchase.purchase : null;
                // Checked only when there is no purchase or the purchase is a subscription. For
                // each work subscription that the user holds, a count at or above the limit stops
                // here; under the limit, the code continues.
                if(null == cyrelorPurchase || cyrelorPurchase.type.equals("subscription")) {
                    if(null != subStore) {
                        final List<SubscriptionItem> workSubscriptions = work.subscriptions;
                        final List<UserSubscription> subs = subStore.getSubscriptions();
                        for(SubscriptionItem si : CollectionUtils.orEmpty(workSubscriptions)) {
                            for(UserSubscription us : CollectionUtils.orEmpty(subs)) {
                                if(us.subscription.equals(si.id)) {
                                    final long subCount = subStore.countSubscriptions();
                                    if(subCount >= subLimit) {
                                        notifyPurchaseNeeded(subLimit);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Is the work strictly unavailable?
        if(availability == Work.Availability.NOT_AVAILABLE) {
            // Unavailable works stop silently: no listener callback and no observer notification.
            return;
        }

        // Is the work unavailable in the region?
        if(availability == Work.Availability.NOT_AVAILABLE_REGION) {
            return;
        }

        if(pendingOptions.size() > 0 && null != purchase && purchase.hasPurchase()) {
            // We found a pre-purchased book, go ahead
            // and use that one immediately
            requestScript(purchase);
            return;
        }

        // A free work is fetched directly only for a logged-out user. A logged-in user, or a work
        // that is not free, goes to the listener, and nothing happens when no listener is set.
        if(!UserSession.getInstance(context).isLoggedIn() && work.isFree()) {
            // Not logged in, but this is a free work, so get it
            requestScript(null);
        } else {
            // Let the listener pick a purchase option
            if(null != listener) {
                // The listener reports its choice through these callbacks; an item result is moved
                // onto the handler's thread by onOptionResolved.
                listener.onSelectPurchase(this, new LoaderCallbacks() {
                    @Override
                    public void onLoadedItem(String id, PurchaseManager.SkuEntry option) {
                        onOptionResolved(id, option);
                    }

                    @Override
                    public void onCleared() {
                        notifyChanged();
                    }

                    @Override
                    public void onFailed() {
                        notifyFailed();
                    }
                });
            }
        }
    }

    /**
     * Asks whether to read the current copy or download the update. The three outcomes map to
     * onReadCurrent, onUpdate and onDismissed.
     */
    public void showUpdateDialog(Context context, final UpdateChoiceListener listener) {
        // The message resource takes the work's full name as its format argument.
        final String desc = String.format(Locale.getDefault(),
                context.getResources().getString(R.string.work_update_available_message),
                work.fullName);
        final CharSequence title = context.getText(R.string.work_update_available_title);
        final CharSequence neutral = context.getText(R.string.work_update_read);
        final CharSequence positive = context.getText(R.string.work_update_update);
        final ContextThemeWrapper wrapper =
                new ContextThemeWrapper(context, R.style.Theme_Cyrelor_Dialog);

        final AlertDialog dialog = new AlertDialog.Builder(wrapper)
                .setTitle(FontManager.applyPrimaryBold(title))
                .setMessage(FontManager.applyPrimaryNormal(desc))
                .setNegativeButton(FontManager.applyPrimaryNormal(neutral), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AlertDialog)dialog).setOnDismissListener(null);
                        // Removing the dismiss listener first means that a button press reports
                        // only its own choice, not onDismissed as well.
                        listener.onReadCurrent();
                    }
                })
                .setPositiveButton(FontManager.applyPrimaryNormal(positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AlertDialog)dialog).setOnDismissListener(null);
                        // The download is started before the caller hears onUpdate.
                        startDownload();
                        listener.onUpdate();
                    }
                })
                .create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Reached only when the dialog closes without a button, for example by back.
                listener.onDismissed();
            }
        });
        dialog.show();
        // Runs after show(), once the dialog's views have been created.
        TitleDividerDialog.applyDividerColor(wrapper, dialog);
    }

    private void onOptionResolved(final String productId, final PurchaseManager.SkuEntry option) {
        // The result may arrive on any thread, so it is handled on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(null == option) {
                    // No option means no way to get the work, and the listener hears
                    // onUnavailable.
                    notifyFailed();
                } else {
                    addOption(productId, option);
                    requestScript(option);
                }
            }
        });
    }

    private void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    /**
     * The listener is told before this object's observers.
     */
    private void notifyFailed() {
        if(null != listener) {
            listener.onUnavailable(work);
        }
        setChanged();
        notifyObservers();
    }

    private void notifyPurchaseNeeded(int subLimit) {
        if(null != listener) {
            listener.onSubscriptionRequired(work, subLimit);
        }
        setChanged();
        notifyObservers();
    }

    public void requestScript(final PurchaseManager.SkuEntry option) {
        // Retrofit treats a non-2xx answer as a failure, so the expected 302 reaches failure() and
        // not success().
        ApiFactory.getApiClient(context).workScript(work.id, new Callback() {
            @Override
            public void success(Object o, Response response) {
                // We should never get a success response
                // since script downloads always return
                // a 302 Moved
                Log.w(TAG, "unexpected success on redirect");
                onUnexpectedSuccess((Response) o, response);
            }

            public void onUnexpectedSuccess(Response o, Response response) {
                showError(R.string.error_download);
            }

            @Override
            public void failure(RetrofitError error) {
                final Response response = error.getResponse();

                // We are expecting a 302 response with the
                // Location header containing the url to the
                // actual script
                if(null == response || response.getStatus() != 302) {
                    Log.d(TAG, "workScript.error");
                    readyPending = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showError(R.string.error_download);
                        }
                    });
                    return;
                }

                Log.d(TAG, "workScript.success");

                // Update user subscriptions
                final AppProperties appProps = Application.properties;
                final CyrelorPurchase purchase = (null != option) ? option.purchase : null;
                // Subscription bookkeeping applies only when there is no purchase or the purchase
                // is a subscription.
                if(null == purchase || purchase.type.equals("subscription")) {
                    if(appProps.isSubscriptionEnabled()) {
                        final Application app = (Application) context.getApplicationContext();
                        final SubscriptionStore subStore = app.getSubscriptions();

                        if(appProps.isGoogleSubscriptionEnabled()) {
                            if(null != subStore) {
                                // With Google subscriptions, the work is subscribed whenever a
                                // store exists, without matching it against the user's
                                // subscriptions.
                                subStore.subscribeWork(work);
                            }
                        } else {
                            if(UserSession.getInstance(context).isLoggedIn()) {
                                // Subscribe the work if it is listed in any
                                // of the user's subscriptions
                                final List<SubscriptionItem> workSubs = work.subscriptions;
                                final List<UserSubscription> userSubs = (null != subStore)
                                        ? subStore.getSubscriptions()
                                        : null;
                                for(SubscriptionItem si : CollectionUtils.orEmpty(workSubs)) {
                                    for(UserSubscription us : CollectionUtils.orEmpty(userSubs)) {
                                        if(null != subStore && us.subscription.equals(si.id)) {
                                            // Called once for each matching pair of work and user
                                            // subscription, so overlapping subscriptions subscribe
                                            // the work more than once.
                                            subStore.subscribeWork(work);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // User is entitled to download this work!
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleRedirect(response);
                    }
                });
            }


        });
    }

    private void handleRedirect(Response response) {
        // The script url comes from the HTTP redirect Location header
        String url = null;
        // The header name is matched in any case, and the first one found is used.
        for(Header h : response.getHeaders()) {
            if("Location".equalsIgnoreCase(h.getName())) {
                url = h.getValue();
                break;
            }
        }

        if(null == url) {
            Log.e(TAG, "workScript.success: failed to find script redirect url (Location)");
            showError(R.string.error_download);
            return;
        }

        Log.d(TAG, "workScript.success: url=" + url);
        final WorkContentStore store = WorkContentStore.getInstance();
        // The new status replaces the old one and is observed so that update sees progress.
        downloadStatus = store.download(work.id, url);
        downloadStatus.addObserver(WorkDownloader.this);
        setChanged();
        notifyObservers();
        // Set after observers have been notified, so the first update that finds the status ready
        // fires onReady.
        readyPending = true;

        if(null != listener) {
            listener.onDownloadStarted(work.id);
        }
    }

    private void showError(final int messageResId) {
        // Without a context no toast is shown, but observers are still notified.
        if(null != context) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final String text = String.format(Locale.getDefault(),
                            context.getString(messageResId), work.fullName);
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                }
            });
        }
        // Observers are notified at once on the calling thread, while the toast is posted to the
        // handler.
        setChanged();
        notifyObservers();
    }

    public interface WorkDownloadListener {
        /**
         * The callback passed here must be used to report the chosen option, a clear, or a
         * failure.
         */
        public void onSelectPurchase(WorkDownloader downloader, LoaderCallbacks callback);
        public void onReady(Work work);
        public void onSubscriptionRequired(Work work, int subLimit);
        public void onDownloadStarted(String id);
        public void onUnavailable(Work work);
    }
}
