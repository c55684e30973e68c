/*
 * Shows one work's detail page. The work id comes from saved state or the arguments, loader 0 (a
 * WorkLoader) loads the work, and its Work and WorkDownloader session are bound into
 * WorkFragmentView. Loader 1 (a PurchaseManager) is then started to attach store purchase options
 * for the work's SKUs. The fragment is the session's download listener, so purchase selection,
 * subscription-limit and unavailability dialogs, and a sign-up prompt are handled here. The work
 * and workSession fields are shared by every loader callback and click listener; they are null
 * before the first load and after unbindWork. Notifications for this work are silenced while the
 * fragment is resumed.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyrelor.base.OAuth2Dialog;
import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.LoaderObservable;
import com.cyrelor.base.account.UserSession;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.dialogs.TitleDividerDialog;
import com.cyrelor.base.loaders.PurchaseManager;
import com.cyrelor.base.loaders.WorkLoader;
import com.cyrelor.base.net.models.ImageMapList;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.notifications.Notifications;
import com.cyrelor.base.views.HorizontalImageViewer;
import com.cyrelor.reader.views.WorkFragmentView;
import com.cyrelor.reader.views.WorkRelatedView;
import com.tsunamituna.reader.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class WorkFragment
    extends Fragment
    implements WorkDownloader.WorkDownloadListener
{

    private static final String TAG = "WorkFragment";

    /**
     * The id goes under "id", the same key onSaveInstanceState writes, so both the fresh and the
     * restored path read it from one key.
     */
    public static WorkFragment newInstance(String id) {
        WorkFragment wf = new WorkFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        wf.setArguments(args);
        return wf;
    }

    private WorkFragmentView workView;

    public String workId;

    /**
     * Set by applyWorkResult and cleared by unbindWork. The click listeners read these at click
     * time, so they always act on the currently bound work.
     */
    private Work work;
    private WorkDownloader workSession;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_work, container, false);
        workView = (WorkFragmentView) v.findViewById(R.id.work_fragment_view);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Saved state wins over the arguments. If neither holds an id, workId stays null;
        // WorkLoader then gets null and silenceNotifications does nothing.
        if (savedInstanceState != null) {
            workId = savedInstanceState.getString("id");
        } else if (args != null) {
            workId = args.getString("id");
        }

        loadWork();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with silenceNotifications in onResume: this work's notifications are silenced only
        // while the fragment is in the foreground.
        Notifications.getInstance().clearSilence();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Silencing is set again on every resume because onPause clears it.
        silenceNotifications();

        // workSession is null until loader 0 first delivers, so the first resume binds nothing.
        // Later resumes reload the session and rebind it with the same cached listener instances.
        if (workSession != null) {
            workSession.reload();
            if (workView != null) {
                workView.bindWork(work, workSession,
                                  getCoverClickListener(),
                                  getPreviewListener(),
                                  getSeriesClickListener(),
                                  getRelatedListener());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view is reset first, then unbindWork clears the list and detaches the session from
        // this listener.
        if (workView != null) {
            workView.reset();
        }
        unbindWork();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("id", workId);
    }

    private void loadWork() {
        LoaderManager lm = getLoaderManager();
        if (lm == null) {
            return;
        }

        // With id 0, initLoader reconnects to an existing WorkLoader after a configuration change
        // and redelivers its last result instead of loading again. The callbacks are raw-typed, so
        // onLoadFinished casts the result.
        lm.initLoader(0, null,
            new LoaderManager.LoaderCallbacks() {
                @Override
                public Loader<WorkLoader.WorkResult> onCreateLoader(int id, Bundle args) {
                    Log.v(TAG, "onCreateDataLoader: id = " + workId);
                    // The LOADING state is set only if the view is not already loading, so a state
                    // the view already has is not set again.
                    if (workView != null && !workView.isLoading()) {
                        workView.setViewState(WorkFragmentView.ContentState.LOADING);
                    }
                    return new WorkLoader(getActivity(), workId);
                }
                public void onDataLoadFinished(Loader<WorkLoader.WorkResult> loader, WorkLoader.WorkResult wr) {
                    Log.v(TAG, "onDataLoadFinished: id = " + workId);
                    if (wr.error == null) {
                        // The result must be applied before loadPurchases. Creating loader 1 reads
                        // work.paid, and work stays null until applyWorkResult sets it.
                        applyWorkResult(wr);
                        loadPurchases();
                    } else {
                        if (workView != null) {
                            workView.setViewState(WorkFragmentView.ContentState.ERROR);
                        }
                    }
                }

                @Override
                public void onLoadFinished(Loader loader, Object o) {
                    onDataLoadFinished(loader, (WorkLoader.WorkResult) o);
                }

                @Override
                public void onLoaderReset(Loader loader) {
                    Log.v(TAG, "onDataLoaderReset: id = " + workId);
                    // Passing null only unbinds, leaving the view without a work.
                    applyWorkResult(null);
                }
        });
    }

    private void loadPurchases() {
        LoaderManager lm = getLoaderManager();
        if (lm == null) {
            return;
        }
        lm.initLoader(1, null,
            new LoaderManager.LoaderCallbacks() {
                @Override
                public void onLoadFinished(Loader loader, Object o) {
                    onIabLoadFinished(loader, (PurchaseManager.SkuResult) o);
                }

                @Override
                public Loader<PurchaseManager.SkuResult> onCreateLoader(int id, Bundle args) {
                    Log.v(TAG, "onCreateIabLoader: id = " + workId);
                    // Maps the lower-cased product id to the lower-cased SKUs. For SKUs "ABC" and
                    // "Def" with product "Xyz" this gives {"xyz": {"abc", "def"}}. The map stays
                    // empty when the work is unpaid, free, or resolveSku returns null.
                    HashMap<String, HashSet<String>> skusProductMap = new HashMap<>();
                    if (work.paid && !work.isFree()) {
                        String productId = PurchaseManager.resolveSku(work.id,
                                                                      work.skus);

                        if (productId != null) {
                            HashSet<String> skus = new HashSet<>();
                            for (String sku : work.skus) {
                                // Locale.US keeps lower-casing independent of the device locale,
                                // so letters such as "I" convert the same way everywhere.
                                skus.add(sku.toLowerCase(Locale.US));
                            }
                            skusProductMap.put(productId.toLowerCase(Locale.US),
                                               skus);
                        }
                    }
                    return new PurchaseManager(getActivity(), skusProductMap);
                }

                public void onIabLoadFinished(Loader<PurchaseManager.SkuResult> loader,
                                              PurchaseManager.SkuResult skuResult) {
                    Log.v(TAG, "onIabLoadFinished: id=" + workId);
                    if (skuResult.error == null) {
                        // Each work SKU is lower-cased the same way as the keys sent to the
                        // loader, and only SKUs the store returned become options on the session.
                        for (String sku : workSession.work.skus) {

                            sku = sku.toLowerCase(Locale.US);
                            if (skuResult.skus.containsKey(sku)) {
                                workSession.addOption(sku, skuResult.skus.get(sku));
                            }
                        }
                    } else {
                        // On a store error, the session's options are cleared and a long toast is
                        // shown.
                        workSession.clear();
                        Toast.makeText(getActivity(), R.string.error_iab,
                                       Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onLoaderReset(Loader loader) {
                    Log.v(TAG, "onIabLoaderReset: id=" + workId);
                }
        });
    }

    /**
     * The previous session is detached before the new one is bound, so only one session reports to
     * this fragment at a time.
     */
    private void applyWorkResult(WorkLoader.WorkResult wr) {
        unbindWork();
        if (wr == null) { return; }

        work = wr.work;
        workSession = wr.content;

        // Download events from the session now reach this fragment's WorkDownloadListener methods.
        workSession.setListener(this);

        workView.bindWork(work, workSession,
                          getCoverClickListener(),
                          getPreviewListener(),
                          getSeriesClickListener(),
                          getRelatedListener());
        workView.setViewState(WorkFragmentView.ContentState.LIST);

        // Called here as well as in onResume because workId is known by now and the work has just
        // been bound.
        silenceNotifications();
    }

    /**
     * workView is used without a null check, so this needs the view created in onCreateView.
     */
    private void unbindWork() {
        workView.clearList();
        if (workSession != null) {
            workSession.detach();
        }
        workSession = null;
        work = null;
    }

    @Override
    public void onReady(Work work) {

    }

    /**
     * Each listener is created once and cached, so repeated bindWork calls pass the same
     * instances.
     */
    private View.OnClickListener coverClickListener;
    private View.OnClickListener getCoverClickListener() {
        if (coverClickListener == null) {
            coverClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cover opens as a one-image list at index 0.
                    ImageMapList images = new ImageMapList(work.cover);
                    openImageViewer(images, 0);

                    Analytics.getInstance().trackWorkCoverImage(work.id);
                }
            };
        }

        return coverClickListener;
    }

    private HorizontalImageViewer.ImageClickListener previewListener;
    private HorizontalImageViewer.ImageClickListener getPreviewListener() {
        if (previewListener == null) {
            previewListener = new HorizontalImageViewer.ImageClickListener() {
                @Override
                public void onImageClick(int position) {
                    // The viewer opens on the preview image that was tapped.
                    openImageViewer(work.getPreviewImagesAsImageMapList(), position);

                    Analytics.getInstance().trackWorkPreviewImage(work.id);
                }
            };
        }

        return previewListener;
    }

    private View.OnClickListener seriesClickListener;
    private View.OnClickListener getSeriesClickListener() {
        if (seriesClickListener == null) {
            seriesClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both the series and its id must be set; otherwise the click does nothing.
                    if (work.series != null && work.series.id != null) {
                        Analytics.getInstance().trackWorkSeriesSelected(work.id,work.series.id);
                        startActivity(SeriesActivity.createIntent(
                                      getActivity(), work.series.id));
                    }
                }
            };
        }
        return seriesClickListener;
    }

    private WorkRelatedView.IntentListener relatedListener;
    private WorkRelatedView.IntentListener getRelatedListener() {
        if (relatedListener == null) {
            relatedListener = new WorkRelatedView.IntentListener() {
                @Override
                public void launch(Intent intent) {
                    // Null intents from the related view are ignored.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            };
        }
        return relatedListener;
    }

    @Override
    public void onDownloadStarted(String id) {
        // Show the user an option to sign in.
        Activity activity = getActivity();
        // The sign-up prompt appears at most once per process, guarded by Application.signUpPromptShown.
        // It stops appearing for good once the user answers yes or no, which sets
        // ok_to_show_sign_up to false. "Later" leaves the preference set, so a later process can
        // prompt again.
        UserSession user = UserSession.getInstance(activity);
        if (activity != null && !user.isLoggedIn() && PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ok_to_show_sign_up", true) && !Application.signUpPromptShown) {
            Application.signUpPromptShown = true;
            showSignUpDialog(activity);
        }
    }

    @Override
    public void onSelectPurchase(WorkDownloader session,
                                 final LoaderObservable.LoaderCallbacks requester) {
        final Work work = session.work;
        Log.i(TAG, "onPurchase: work.id="+work.id);

        // Loader 1 exists only after the work has loaded and loadPurchases has run. Before that,
        // the requester is told the purchase failed.
        final PurchaseManager manager = (PurchaseManager) getLoaderManager().getLoader(1);
        if (manager == null) {
            requester.onFailed();
            return;
        }

        // Whether the work is free is passed so the purchase manager can handle that case.
        manager.purchase(getActivity(), work.id, work.skus, requester, work.isFree());
    }

    @Override
    public void onSubscriptionRequired(final Work work, final int subLimit) {
        // The isAdded guard ensures getActivity returns an attached activity for the dialog
        // context.
        if (!isAdded()) {
            return;
        }
        final Context context = getActivity();
        new AlertDialog.Builder(
                    new ContextThemeWrapper(context, R.style.Theme_Cyrelor_Dialog))
                .setTitle(context.getString(R.string.error_download, work.name))
                .setMessage(context.getString(R.string.error_subscription, subLimit))
                .setPositiveButton(context.getString(R.string.remove_button_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, MyBooksActivity.class);
                        // MyBooksActivity opens on tab index 2.
                        intent.putExtra("extra_start_tab", 2);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(context.getString(R.string.dismiss_button_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    @Override
    public void onUnavailable(final Work work) {
        // Posted to the main looper, so this callback can arrive on any thread while the dialog is
        // still built on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Dropped once the fragment has left its activity.
                if (!isAdded()) {
                    return;
                }
                new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.error_iab))
                    .setMessage(getString(R.string.error_purchase, work.name))
                    .setPositiveButton(getString(R.string.ok_label), null)
                    .create().show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the purchase manager first. It returns true when it consumes the result;
        // otherwise the default handling runs.
        PurchaseManager manager = (PurchaseManager) getLoaderManager().getLoader(1);
        if (manager == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (manager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A one-element set with this work's id is passed. A null workId silences nothing.
     */
    private void silenceNotifications() {
        if (workId == null) {
            return;
        }

        HashSet<String> ids = new HashSet<>();
        ids.add(workId);

        Notifications.getInstance().setSilencedAll(getActivity(), ids);
    }

    /**
     * The dialog cannot be cancelled, so it closes only through one of its three buttons. Each
     * button records its own analytics event after the prompt event recorded here.
     */
    private void showSignUpDialog(Activity activity) {
        CharSequence title = getText(R.string.sign_up_title);
        CharSequence message = getText(R.string.sign_up_message);
        CharSequence positive = getText(R.string.sign_up_positive);
        CharSequence negative = getText(R.string.sign_up_negative);
        CharSequence neutral = getText(R.string.sign_up_later);
        final ContextThemeWrapper context = new ContextThemeWrapper(activity, R.style.Theme_Cyrelor_Dialog);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        final Analytics analytics = Analytics.getInstance();
        analytics.trackSignUpPrompt(workId);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(FontManager.applyPrimaryBold(title))
                .setMessage(FontManager.applyPrimaryNormal(message))
                .setPositiveButton(FontManager.applyPrimaryNormal(positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("ok_to_show_sign_up", false).apply();
                        dialog.dismiss();
                        // The sign-in dialog is shown as a child fragment on the back stack, so
                        // Back removes it.
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        ft.addToBackStack(null);

                        OAuth2Dialog fragment = new OAuth2Dialog();
                        fragment.show(ft, "dialog");

                        analytics.trackSignUpYes();
                    }
                })
                .setNegativeButton(FontManager.applyPrimaryNormal(negative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("ok_to_show_sign_up", false).apply();
                        dialog.dismiss();

                        analytics.trackSignUpNo();
                    }
                })
                .setNeutralButton(FontManager.applyPrimaryNormal(neutral), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        analytics.trackSignUpLater();
                    }
                })
                .setCancelable(false)
                .create();

        dialog.show();
        // The divider colour is applied after show because the dialog's views exist only once it
        // is shown.
        TitleDividerDialog.applyDividerColor(context, dialog);
    }

    private void openImageViewer(ImageMapList images, int position) {
        Intent intent;
        intent = ImageViewerActivity.createIntent(getActivity(), images);
        // The viewer opens at the tapped image.
        intent.putExtra("position", position);
        startActivity(intent);
    }

}
