/*
 * Shows one series and its works, and lets the user download or buy them. Loader 0 fetches the
 * series and its works into `series` and `works`, and the view is then bound. Only after that data
 * is applied does loader 1 fetch store prices for the paid works and add them as options on each
 * downloader. While the fragment is resumed, notifications for the series and its works are
 * silenced, and `onPause` lifts the silence. The downloaders call back here to start a sign-up
 * prompt, a purchase, a subscription-limit dialog or an unavailable notice, and the view reports
 * sort and filter changes that survive state saves.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyrelor.base.OAuth2Dialog;
import com.cyrelor.base.LoaderObservable;
import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.account.UserSession;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.dialogs.TitleDividerDialog;
import com.cyrelor.base.loaders.PurchaseManager;
import com.cyrelor.base.loaders.PurchaseManager.SkuResult;
import com.cyrelor.base.loaders.SeriesLoader;
import com.cyrelor.base.loaders.SeriesLoader.SeriesResult;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.notifications.Notifications;
import com.cyrelor.reader.layout.ImageLayoutManager;
import com.cyrelor.reader.views.SeriesFragmentView;
import com.tsunamituna.reader.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Each downloader in `works` gets this fragment as its listener in applySeriesData, and the
 * `SeriesFragmentView` reports sort and filter picks through the second interface.
 */
public class SeriesFragment extends Fragment
implements WorkDownloader.WorkDownloadListener, SeriesFragmentView.SortFilterListener {
    
    /**
     * The same key is used for the fragment argument and for the saved instance state, so
     * onActivityCreated can read either source with it.
     */
    public static final String ARG_ID = "id";
    public static final String EXTRA_SORT_TYPE = "extra_sort_type";
    public static final String EXTRA_FILTER_TYPE = "extra_filter_type";
    
    private static final String TAG = "SeriesFragment";
    /**
     * A stored false stops onDownloadStarted from prompting again, and a missing value reads as
     * true. Only the positive and negative sign-up buttons write false.
     */
    private static final String KEY_SHOWED_SIGN_UP = "ok_to_show_sign_up";

    private SeriesFragmentView fragmentView;
    /**
     * Set in onActivityCreated from the saved state, else from the arguments. It stays null if
     * neither bundle exists.
     */
    public String seriesId;
    private Series series;
    /**
     * Holds the downloaders from the last successful series load. It is null before the first
     * result and after clearData, so each user checks for null.
     */
    private LinkedList<WorkDownloader> works;
    /**
     * Defaults to 4 here and `filterType` to 0 when no saved state holds them. Both are passed to
     * every bindSeries call.
     */
    private int sortType;
    private int filterType;
    
    /**
     * The id goes into the arguments so that a recreated fragment can still find it in
     * onActivityCreated.
     */
    public static SeriesFragment newInstance(String seriesId) {
        final SeriesFragment fragment = new SeriesFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_ID, seriesId);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater,
    final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView =
                inflater.inflate(R.layout.fragment_series, container, false);
        fragmentView = (SeriesFragmentView)rootView
        .findViewById(R.id.series_fragment_view);
        // Runs before onActivityCreated starts loading, so the shared image layouts exist before
        // the first bindSeries.
        initDisplay();
        return rootView;
    }
    
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle args = getArguments();
        // Saved state wins over the arguments, so sort and filter picks made by the user survive
        // recreation instead of being reset to 4 and 0.
        if (savedInstanceState != null) {
            seriesId = savedInstanceState.getString(ARG_ID);
            sortType = savedInstanceState.getInt(EXTRA_SORT_TYPE, 4);
            filterType = savedInstanceState.getInt(EXTRA_FILTER_TYPE, 0);
        } else if (args != null) {
            seriesId = args.getString(ARG_ID);
            sortType = 4;
            filterType = 0;
        }
        // initLoader reuses an existing loader 0, so after recreation an already loaded result is
        // delivered again rather than fetched anew.
        loadSeries();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the setSilencedAll call made from onResume through updateNotifications.
        Notifications.getInstance().clearSilence();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        updateNotifications();

        // The downloaders are reloaded on every resume, and the view is then rebound to them.
        // Nothing is done when no series has loaded yet.
        if (works != null) {
            for (int i = 0; i < works.size(); i++) {
                final WorkDownloader wd = works.get(i);
                wd.reload();
            }

            // Rebind the series views to the reloaded works.
            if (fragmentView != null) {
                fragmentView.bindSeries(this, series, works, sortType, filterType);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view is reset before clearData, which clears its content and detaches every
        // downloader.
        if (fragmentView != null) {
            fragmentView.reset();
        }
        clearData();
    }

    /*
     * Public
     */

    public boolean hideSheets() {
        // False when the view is not created yet. Otherwise the view's hideSheets() runs on every call and
        // its result is returned.
        return (fragmentView != null && fragmentView.hideSheets());
    }

    /*
     * State
     */
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_ID, seriesId);
        outState.putInt(EXTRA_SORT_TYPE, sortType);
        outState.putInt(EXTRA_FILTER_TYPE, filterType);
    }

    /**
     * Uses loader id 0 and does nothing when no LoaderManager is available.
     */
    private void loadSeries() {
        final LoaderManager loaderManager = getLoaderManager();
        if (loaderManager == null) {
            return;
        }
        loaderManager.initLoader(0, null, new LoaderManager.LoaderCallbacks<SeriesResult>() {
            @Override
            public Loader<SeriesResult> onCreateLoader(final int id,
                    final Bundle args) {
                Log.v(TAG, "onCreateDataLoader: id=" + seriesId);
                // The loading state is set only when it is not already showing, so a visible
                // loading view is not set again.
                if (fragmentView != null && !fragmentView.isLoadingVisible()) {
                    fragmentView.setViewState(SeriesFragmentView.ViewState.LOADING);
                }
                return new SeriesLoader(getActivity(), seriesId);
            }
            
            @Override
            public void onLoadFinished(final Loader<SeriesResult> loader,
                    final SeriesResult result) {
                Log.v(TAG, "onDataLoadFinished: id=" + seriesId);
                // The price load must come after applySeriesData, because its onCreateLoader reads
                // `series.works`. On an error the view shows its error state and no prices are
                // requested.
                if (result.error == null) {
                    applySeriesData(result);
                    loadIabPrices();
                } else {
                    if (fragmentView != null) {
                        fragmentView.setViewState(SeriesFragmentView.ViewState.ERROR);
                    }
                }
            }
            
            @Override
            public void onLoaderReset(final Loader<SeriesResult> loader) {
                // A reset clears the view and the downloaders through applySeriesData(null).
                applySeriesData(null);
            }
        });
    }
    
    private void loadIabPrices() {
        final LoaderManager loaderManager = getLoaderManager();
        if (loaderManager == null) {
            return;
        }
        // Loader id 1 is the same id that onSelectPurchase and onActivityResult use to fetch this
        // PurchaseManager.
        loaderManager.initLoader(1, null, new LoaderManager.LoaderCallbacks<PurchaseManager.SkuResult>() {
            @Override
            public Loader<SkuResult> onCreateLoader(final int id, final Bundle args) {
                Log.v(TAG, "onCreateIabLoader: id=" + seriesId);
                // The map is keyed by the resolved SKU of each paid, non-free work, and each value
                // holds all of that work's SKUs. For example, a work with skus [a, b] whose
                // resolved SKU is "a" adds a→{a, b}. A work whose SKU resolves to null is skipped,
                // and a duplicate key keeps the last work.
                final HashMap<String, HashSet<String>> workSkus =
                        new HashMap<String, HashSet<String>>();
                for (final Work work: series.works) {
                    if (work.paid && !work.isFree()) {
                        final String sku = PurchaseManager.resolveSku(work.id, work.skus);
                        if (sku != null) {
                            workSkus.put(sku, new HashSet<String>(work.skus));
                        }
                    }
                }
                return new PurchaseManager(getActivity(), workSkus);
            }

            @Override
            public void onLoadFinished(final Loader<SkuResult> loader, final SkuResult result) {
                Log.v(TAG, "onIabLoadFinished: id=" + seriesId);
                if (result.error == null) {
                    for (final WorkDownloader downloader: works) {
                        for (String sku: downloader.work.skus) {
                            // The SKU is lowercased with Locale.US before lookup, so "Vol1" is
                            // looked up as "vol1". Each SKU of a work that is found adds one
                            // option to its downloader.
                            sku = sku.toLowerCase(Locale.US);
                            if (result.skus.containsKey(sku)) {
                                downloader.addOption(sku, result.skus.get(sku));
                            }
                        }
                    }
                } else {
                    // On a price lookup error, every downloader's options are cleared and one
                    // toast is shown.
                    for (final WorkDownloader downloader: works) {
                        downloader.clear();
                    }
                    Toast.makeText(getActivity(), R.string.error_iab, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onLoaderReset(final Loader<SkuResult> loader) {
                Log.v(TAG, "onIabLoaderReset: id=" + seriesId);
            }
        });
    }

    private void applySeriesData(final SeriesResult result) {
        // The previous downloaders are detached, and the view content is cleared, before the new
        // result replaces them.
        clearData();
        series = (result == null) ? null : result.series;
        works = (result != null) ? result.works : null;
        for (WorkDownloader wd : CollectionUtils.orEmpty(works)) {
            // Null entries in the list are skipped.
            if (wd != null) {
                wd.setListener(this);
            }
        }
        // When the result or its series is null, the view stays cleared and no rebinding or
        // notification update happens.
        if (series == null) {
            return;
        }
        fragmentView.bindSeries(this, series, works, sortType, filterType);
        updateNotifications();
    }

    /**
     * Every old downloader is detached before the references are dropped.
     */
    private void clearData() {
        if (fragmentView != null) {
            fragmentView.clearContent();
        }

        if (works != null) {
            for (final WorkDownloader downloader: works) {
                downloader.detach();
            }
        }
        
        series = null;
        works = null;
    }
    
    private void updateNotifications() {
        // Nothing is silenced until an id is known.
        if (seriesId == null) {
            return;
        }
        final HashSet<String> ids = new HashSet<String>();
        // Before the series loads, only `seriesId` is silenced. Afterwards the loaded series id
        // and each work id are silenced, for example {S, W1, W2} for series S with works W1 and
        // W2.
        if (series == null) {
            ids.add(seriesId);
        } else {
            ids.add(series.id);
            for (final Work work: series.works) {
                ids.add(work.id);
            }
        }
        Notifications.getInstance().setSilencedAll(getActivity(), ids);
    }

    // Sign up.
    private void showSignUpDialog(Activity activity) {
        final CharSequence title = this.getText(R.string.sign_up_title);
        final CharSequence message = this.getText(R.string.sign_up_message);
        final CharSequence positiveText = this.getText(R.string.sign_up_positive);
        final CharSequence negativeText = this.getText(R.string.sign_up_negative);
        final CharSequence neutralText = this.getText(R.string.sign_up_later);
        // The dialog is built on a themed wrapper of the activity.
        final Context context = new ContextThemeWrapper(activity, R.style.Theme_Cyrelor_Dialog);

        final Analytics analytics = Analytics.getInstance();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // The prompt is counted as soon as the dialog is built, before any button is chosen.
        analytics.trackSignUpPrompt(seriesId);

        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(context)
                .setTitle(FontManager.applyPrimaryBold(title))
                .setMessage(FontManager.applyPrimaryNormal(message))
                .setPositiveButton(FontManager.applyPrimaryNormal(positiveText),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // never again
                                prefs.edit().putBoolean(KEY_SHOWED_SIGN_UP, false).apply();

                                dialog.dismiss();

                                // The OAuth2Dialog goes through the child fragment manager on the
                                // back stack, so Back pops that transaction.
                                final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                                ft.addToBackStack(null);

                                final OAuth2Dialog dlg = new OAuth2Dialog();
                                dlg.show(ft, "dialog");

                                analytics.trackSignUpYes();
                            }
                        })
                .setNegativeButton(FontManager.applyPrimaryNormal(negativeText),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // never again
                                prefs.edit().putBoolean(KEY_SHOWED_SIGN_UP, false).apply();

                                dialog.dismiss();

                                analytics.trackSignUpNo();
                            }
                        })
                .setNeutralButton(FontManager.applyPrimaryNormal(neutralText),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // "Later" leaves the preference unset, so only the static flag
                                // checked in onDownloadStarted keeps the prompt from showing
                                // again.
                                dialog.dismiss();

                                analytics.trackSignUpLater();
                            }
                        })
                .setCancelable(false)
                .create();
        alertDialog.show();

        TitleDividerDialog.applyDividerColor(context, alertDialog);
    }

    /*
     * Internal
     */

    private void initDisplay() {
        final ImageLayoutManager manager = ImageLayoutManager.getInstance();
        // The layouts are computed once for the shared singleton, from the display size in pixels.
        // The step is skipped when they already exist or no activity is attached.
        if (!manager.isInitialized() && getActivity() != null) {
            final Display display = getActivity().getWindowManager().getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            manager.computeLayouts(getResources(), size.x, size.y);
        }
    }

    // Work download listener

    @Override
    public void onDownloadStarted(final String workId) {
        // On the first download show sign up dialog if user is not logged in.
        final Activity activity = getActivity();

        final UserSession userSession = UserSession.getInstance(activity);

        // The prompt needs an attached activity, a user who is not logged in, and a preference
        // still true. Even then `Application.signUpPromptShown` allows it at most once while that
        // static flag stays set.
        if (activity != null && !userSession.isLoggedIn() &&
                PreferenceManager.getDefaultSharedPreferences(activity)
                        .getBoolean(KEY_SHOWED_SIGN_UP, true)) {
            if (!Application.signUpPromptShown) {
                Application.signUpPromptShown = true;
                showSignUpDialog(activity);
            }
        }
    }

    @Override
    public void onSelectPurchase(final WorkDownloader downloader, final LoaderObservable.LoaderCallbacks voucher) {
        final Work work = downloader.work;
        Log.i(TAG, "onPurchase: work.id=" + work.id);
        final LoaderManager loaderManager = getLoaderManager();
        // Loader 1 exists only after a successful series load has started the price load. Without
        // it, the voucher is cleared and no purchase starts.
        final PurchaseManager pm = (PurchaseManager)loaderManager.getLoader(1);
        if (pm == null) {
            voucher.onCleared();
            return;
        }

        pm.purchase(getActivity(),
                     work.id,
                     work.skus,
                     voucher,
                     work.isFree());
    }

    @Override
    public void onSubscriptionRequired(final Work work, final int subLimit) {
        // Dropped when the fragment is not attached, since getActivity would be null.
        if (!isAdded()) {
            return;
        }
        final Context context = getActivity();
        final Context dialogContext = new ContextThemeWrapper(context, R.style.Theme_Cyrelor_Dialog);
        final Dialog alertDialog = new AlertDialog.Builder(dialogContext)
            .setTitle(context.getString(R.string.error_download, work.name))
            .setMessage(context.getString(R.string.error_subscription, subLimit))
            .setPositiveButton(context.getString(R.string.remove_button_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Opens MyBooksActivity on start tab 2. This button does not dismiss the
                    // dialog itself.
                    final Intent intent = new Intent(context, MyBooksActivity.class);
                    intent.putExtra("extra_start_tab", 2);
                    context.startActivity(intent);
                }
            })
            .setNegativeButton(context.getString(R.string.dismiss_button_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            })
            .create();
        alertDialog.show();
    }

    @Override
    public void onUnavailable(final Work work) {
        // The work is posted to the main looper, so the dialog is built on the UI thread whatever
        // thread the callback came from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Dropped once the fragment has left its activity.
                if (!isAdded()) {
                    return;
                }
                // A null listener on the OK button leaves the dialog to close on its own when the
                // button is pressed.
                final Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.error_iab))
                    .setMessage(getString(R.string.error_purchase, work.name))
                    .setPositiveButton(getString(R.string.ok_label), null)
                    .create();
                dialog.show();
            }
        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final LoaderManager loaderManager = getLoaderManager();
        // The result goes to the PurchaseManager first, and only results it does not handle reach
        // super. Without a price loader, super gets them all.
        final PurchaseManager pm = (PurchaseManager)loaderManager.getLoader(1);
        
        if (pm == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        
        if (pm.onActivityResult(requestCode, resultCode, data)) {
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Sort filter
    @Override
    public void onReady(Work selectedWork) {
    }

    @Override
    public void onSortChanged(int sortType) {
        // Only stored here. It takes effect at the next bindSeries, on resume or load, and it is
        // saved with the instance state.
        this.sortType = sortType;
    }

    @Override
    public void onFilterChanged(int filterType) {
        // Like the sort type, the filter is only stored, and it is applied at the next bindSeries.
        this.filterType = filterType;
    }
}
