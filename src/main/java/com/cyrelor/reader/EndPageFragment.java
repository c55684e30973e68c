/*
 * Builds a slide-in end-of-work panel that lists either the next work, with a purchase-option
 * lookup when it is paid, or the related works, each as an item view paired with a WorkDownloader.
 * The panel moves between closed, tab and opened states by sliding the layout horizontally; clicks
 * toggle between tab and opened, and onResume replays the saved state with a delayed slide.
 * Download callbacks open the reader and finish the activity when a lone download becomes ready.
 * Purchases go through the PurchaseManager loader kept under IAB_LOADER on the activity's loader
 * manager, which onSelectPurchase and onActivityResult look up again.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyrelor.base.LoaderObservable;
import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.asset.WorkContentStore;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.loaders.PurchaseManager;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.VerticalTextView;
import com.cyrelor.reader.views.EndPageItemView;
import com.tsunamituna.reader.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

public class EndPageFragment extends Fragment implements WorkDownloader.WorkDownloadListener, EndPageItemView.OnReadIntentListener
{
    public final static String ARG_WORK   = "work";
    public final static String ARG_STATE = "state";

    /**
     * Closed hides the panel off screen, tab leaves a strip of getPanelOffset() pixels on screen,
     * and opened slides it fully in; setPanelStateDelayed computes the offsets.
     */
    public final static int STATE_CLOSED = 0;
    public final static int STATE_TAB    = 1;
    public final static int STATE_OPENED = 2;

    /**
     * Loader id on the activity's LoaderManager, not the fragment's, so startIabLoader,
     * onSelectPurchase, onActivityResult and onDestroy all reach the same PurchaseManager.
     */
    private final static int IAB_LOADER = 1;

    private final static String LOG_TAG = "EndPageFragment";

    public LinearLayout endPageLayout;
    private ImageView arrowView;
    private VerticalTextView titleView;

    /**
     * Parallel lists: the controller and the view at each index belong to the same work, which
     * onResume relies on when it updates itemViews.get(i) from workControllers.get(i); both stay
     * null until the first item is added.
     */
    private LinkedList<WorkDownloader> workControllers;
    private LinkedList<EndPageItemView> itemViews;
    private Handler handler;
    private Work work;
    private int state = STATE_CLOSED;

    /**
     * Together these decide whether a finished download opens the reader: only when it started
     * while no other download was running.
     */
    private boolean awaitingReady = false;
    private int downloadCount = 0;

    public EndPageFragment() { /* required empty ctor */ }

    public static EndPageFragment newInstance(Work work)
    {
        EndPageFragment fragment = new EndPageFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_WORK, work);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_end_page, container, false);

        endPageLayout = (LinearLayout) view.findViewById(R.id.end_page);
        endPageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel();
            }
        });

        arrowView = (ImageView) view.findViewById(R.id.end_page_arrow);
        titleView = (VerticalTextView) view.findViewById(R.id.end_page_title);

        handler = new Handler();

        // Saved state wins over the arguments; newInstance never puts ARG_STATE, so from the
        // arguments the state reads as 0, the closed value.
        final Bundle args = getArguments();
        if (savedInstanceState != null)
        {
            work = savedInstanceState.getParcelable(ARG_WORK);
            state = savedInstanceState.getInt(ARG_STATE);
        }
        else if (args != null)
        {
            work = args.getParcelable(ARG_WORK);
            state = args.getInt(ARG_STATE);
        }

        // work must be non-null here, so either the saved state or the arguments has to carry it.
        if (work.hasNextWork())
        {
            addNextWorkItem();

            // The purchase loader is only started for a paid next work; related works get no price
            // lookup.
            if (work.nextWork.paid)
            {
                startIabLoader();
            }
        }
        else if (work.hasRelatedWork())
        {
            addRelatedWorkItems();
        }

        // Whatever state was read above, view creation ends in the tab state, which onResume then
        // applies.
        state = STATE_TAB;

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARG_WORK, work);
        outState.putInt(ARG_STATE, state);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Nothing is refreshed or positioned when no items were added, since both lists are still
        // null.
        if (workControllers != null)
        {
            for (int i = 0; i < workControllers.size(); i++)
            {
                WorkDownloader controller = workControllers.get(i);
                controller.reload();
                itemViews.get(i).update(controller, null);
            }

            // Tab and opened first snap closed without animation, then slide back 1000 ms later;
            // for example, tab becomes invisible at once and animates to the tab offset a second
            // later. The current state is passed by value before the first posted runnable resets
            // the field to closed; a closed state is applied directly.
            if (state == STATE_OPENED || state == STATE_TAB)
            {
                setPanelState(STATE_CLOSED, false);
                setPanelStateDelayed(state, true, 1000);
            }
            else
            {
                setPanelState(state, false);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The purchase loader's callbacks hold this fragment, so the loader goes with it.
        if (getActivity() != null)
        {
            getActivity().getLoaderManager().destroyLoader(IAB_LOADER);
        }

        if (workControllers != null)
        {
            clearPages();
        }
    }

    //<editor-fold desc="EndPageItemView.OnReadIntentListener">
    @Override
    public void onIntentReady(Intent intent)
    {
        if (intent != null)
        {
            startActivity(intent);

            Activity activity = getActivity();
            if (activity != null)
            {
                activity.finish();
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="helpers">
    private void clearPages()
    {
        // Views leave the layout before they are unbound, and the lists are reset so a later
        // addItem starts fresh.
        endPageLayout.removeAllViews();

        if (itemViews != null)
        {
            for (EndPageItemView itemView : itemViews)
            {
                itemView.unbind();
            }

            itemViews = null;
        }

        if (workControllers != null)
        {
            for (WorkDownloader controller : workControllers)
            {
                controller.detach();
            }
        }

        // After this work is null, so togglePanel skips its analytics calls.
        workControllers = null;
        work = null;
        state = STATE_CLOSED;
    }

    /**
     * Width in pixels of the strip visible in the tab state: arrow width plus the first item's
     * left padding plus the layout's left padding, e.g. 48 + 16 + 8 = 72. With no items, a fixed
     * 30 is added in place of the item padding.
     */
    public int getPanelOffset()
    {
        if (itemViews == null)
        {
            return arrowView.getWidth() + 30 + endPageLayout.getPaddingLeft();
        }

        EndPageItemView itemView = itemViews.get(0);

        return arrowView.getWidth()
                + itemView.getPaddingLeft()
                + endPageLayout.getPaddingLeft();
    }

    public int getState() { return state; }

    private void addNextWorkItem()
    {
        titleView.setText(R.string.end_page_title_next);
        // Keeps the next-work item from being added twice when the view is created again while the
        // lists survive; the item moves to the new layout.
        if (itemViews != null && itemViews.size() == 1) // the item was already added
        {
            moveItemViews();
            return;
        }

        // showOpen is true only for the next-work item; related items pass false.
        addItem(work.nextWork, true);
    }

    private void addRelatedWorkItems()
    {
        titleView.setText(R.string.end_page_title_related);
        endPageLayout.setVisibility(View.VISIBLE);

        if (itemViews != null && itemViews.size() > 0) // the items were already added
        {
            moveItemViews();
            return;
        }

        for (Work relatedWork : work.related)
        {
            addItem(relatedWork, false);
        }
    }

    /**
     * Each view is removed from its previous parent before being added, since Android throws when
     * a view that still has a parent is added again; this expects every view to be attached
     * somewhere.
     */
    private void moveItemViews()
    {
        for (EndPageItemView itemView : itemViews)
        {
            ((ViewGroup) itemView.getParent()).removeView(itemView);
            endPageLayout.addView(itemView);
        }
    }

    /**
     * Lists are created lazily; the controller and its view are appended in the same call to keep
     * their indices aligned.
     */
    private void addItem(Work work, boolean showOpen)
    {
        if (workControllers == null)
        {
            workControllers = new LinkedList<>();
        }

        if (itemViews == null)
        {
            itemViews = new LinkedList<>();
        }

        WorkDownloader controller = new WorkDownloader(getActivity(), handler, 0, work);
        controller.setListener(this);
        workControllers.add(controller);

        EndPageItemView itemView = (EndPageItemView) LayoutInflater.from(getActivity())
                .inflate(R.layout.view_end_page_item, endPageLayout, false);
        itemView.bind(controller, work, showOpen, this);

        itemViews.add(itemView);
        endPageLayout.addView(itemView);
    }
    //</editor-fold>

    //<editor-fold desc="iab loader">
    private void startIabLoader()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            // If a loader with this id already exists, initLoader reuses it with these callbacks
            // instead of creating a new one, and may deliver its existing result.
            activity.getLoaderManager().initLoader(IAB_LOADER, null,
                new LoaderManager.LoaderCallbacks<PurchaseManager.SkuResult>() {
                    @Override
                    public Loader<PurchaseManager.SkuResult> onCreateLoader(int id, Bundle args) {
                        return createIabLoader(id, args);
                    }

                    @Override
                    public void onLoadFinished(
                            Loader<PurchaseManager.SkuResult> loader,
                            PurchaseManager.SkuResult result) {
                        deliverIabResult(loader, result);
                    }

                    @Override
                    public void onLoaderReset(Loader<PurchaseManager.SkuResult> loader) {
                        onIabLoaderReset(loader);
                    }
                });
        }
    }

    private Loader<PurchaseManager.SkuResult> createIabLoader(int id, Bundle args)
    {
        Log.v(LOG_TAG, "onCreateIabLoader: work.nextWork.id =" + work.nextWork.id);

        // Maps the resolved SKU id to the next work's full SKU set; the map stays empty when the
        // work is free or no SKU resolves, and the PurchaseManager is still created.
        HashMap<String, HashSet<String>> skus = new HashMap<>();
        Work next = work.nextWork;
        if (next.paid && !next.isFree())
        {
            String skuId = PurchaseManager.resolveSku(next.id, next.skus);
            if (skuId != null)
            {
                skus.put(skuId, new HashSet<>(next.skus));
            }
        }

        return new PurchaseManager(getActivity(), skus);
    }

    private void deliverIabResult(
            Loader<PurchaseManager.SkuResult> loader,
            PurchaseManager.SkuResult result)
    {
        Log.v(LOG_TAG, "onIabLoadFinished: work.nextWork.id =" + work.nextWork.id);

        // On success, each item's SKUs are matched in lower case against the result, and every
        // match becomes a purchase option on that item's downloader.
        if (result.error == null)
        {
            for (WorkDownloader downloader : workControllers)
            {
                Work work = downloader.work;
                for (String skuId: work.skus)
                {
                    // Locale.US keeps the lowercasing independent of the device language, such as
                    // the Turkish dotless i.
                    skuId = skuId.toLowerCase(Locale.US);
                    if (result.skus.containsKey(skuId))
                    {
                        downloader.addOption(skuId, result.skus.get(skuId));
                    }
                }
            }
        }
        else
        {
            // On error, every downloader is cleared and a toast is shown once per downloader.
            for (WorkDownloader itemController : workControllers)
            {
                itemController.clear();

                Toast.makeText(getActivity(), R.string.error_iab, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void onIabLoaderReset(Loader<PurchaseManager.SkuResult> loader)
    {

    }
    //</editor-fold>

    //<editor-fold desc="WorkDownloadListener">
    @Override
    public void onDownloadStarted(String id)
    {
        Log.i(LOG_TAG, "onDownload");

        // only open the work when ready if this is the only running download
        downloadCount += 1;
        // Example: the first start makes the count 1 and sets awaitingReady; a second start before
        // the first is ready makes it 2 and clears the flag, so neither download opens the reader.
        awaitingReady = downloadCount <= 1;
    }

    @Override
    public void onReady(Work work)
    {
        Log.i(LOG_TAG, "onReady");

        // The count drops on every ready call; the reader opens only if the flag is still set, the
        // fragment is attached and the content store has a status for this work.
        downloadCount -= 1;
        Activity activity = getActivity();
        if (awaitingReady && activity != null &&
            WorkContentStore.getInstance().getStatus(work.id) != null)
        {
            onIntentReady(ReaderActivity.createIntent(activity, work.id, work.rightToLeft));
        }
    }

    @Override
    public void onSelectPurchase(WorkDownloader controller, final LoaderObservable.LoaderCallbacks listener)
    {
        final Work work = controller.work;

        Activity activity = getActivity();
        if (activity != null)
        {
            Log.i(LOG_TAG, "onPurchase: work.id = " + work.id);
            // Without the loader, the listener gets onFailed so the caller learns the purchase did
            // not start; when the fragment is detached, neither call happens.
            PurchaseManager loader = (PurchaseManager) getActivity().getLoaderManager().getLoader(IAB_LOADER);
            if (loader != null)
            {
                loader.purchase(getActivity(), work.id, work.skus, listener, work.isFree());
            }
            else
            {
                listener.onFailed();
            }
        }
    }

    @Override
    public void onSubscriptionRequired(Work work, int subLimit)
    {
        // The dialog needs the activity as its context, so it is skipped when the fragment is not
        // attached.
        if (!isAdded())
        {
            return;
        }

        final Context context = getActivity();
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, R.style.Theme_Cyrelor_Dialog);

        new AlertDialog.Builder(themeWrapper)
            .setTitle(context.getString(R.string.error_download, work.name))
            .setMessage(context.getString(R.string.error_subscription, subLimit))
            .setPositiveButton(context.getString(R.string.remove_button_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, MyBooksActivity.class);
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
            .create()
            .show();
    }

    @Override
    public void onUnavailable(final Work work)
    {
        // display the message on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Dropped once the fragment has left its activity.
                if (!isAdded())
                {
                    return;
                }
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.error_iab))
                        .setMessage(getString(R.string.error_purchase, work.name))
                        .setPositiveButton(getString(R.string.ok_label), null)
                        .create()
                        .show();
            }
        });
    }
    //</editor-fold>

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Assumes an attached activity. When the loader exists and consumes the result, the panel
        // slides open; otherwise the result goes to the superclass.
        PurchaseManager loader = (PurchaseManager) getActivity().getLoaderManager().getLoader(IAB_LOADER);
        if (loader == null)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (loader.onActivityResult(requestCode, resultCode, data))
        {
            setPanelState(STATE_OPENED, true);
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //<editor-fold desc="animation">
    private void togglePanel()
    {
        // Clicks only switch between tab and opened, so a closed panel ignores them; analytics
        // records the state being entered.
        if (state == STATE_OPENED)
        {
            setPanelState(STATE_TAB, true);

            if (work != null)
                Analytics.getInstance().trackEndPageShowTab(work.id);
        }
        else if (state == STATE_TAB)
        {
            setPanelState(STATE_OPENED, true);

            if (work != null)
                Analytics.getInstance().trackEndPageShow(work.id);
        }
    }

    /**
     * The arrow sits at 90 degrees for the closed and tab states and at 270 when the panel is
     * open.
     */
    public void rotateArrowOpen()
    {
        arrowView.setRotation(90);
    }

    public void rotateArrowClosed()
    {
        arrowView.setRotation(270);
    }

    public void setPanelState(final int panelState, final boolean animate) {
        setPanelStateDelayed(panelState, animate, 0);
    }

    /**
     * Both guards return before posting, so calls made before the view exists or after it is gone
     * do nothing.
     */
    public void setPanelStateDelayed(final int panelState, final boolean animate, long milliseconds)
    {
        if( endPageLayout == null ){
            return;
        }

        final View rootView = getView();
        if( rootView == null ){
            return;
        }

        // Even with a zero delay the work is posted, so widths are read and state is assigned when
        // the runnable runs, not at the call.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                // Example with a 1080 px root and a 72 px offset: closed translates by 1080 and
                // hides the panel, tab by 1008, opened by 0.
                int transX = rootView.getWidth();
                int tabOffset = getPanelOffset();
                int visibility = View.VISIBLE;
                state = panelState;

                switch (state)
                {
                    case STATE_CLOSED:
                        rotateArrowOpen();
                        visibility = View.INVISIBLE;
                        break;
                    case STATE_TAB:
                        transX -= tabOffset;
                        rotateArrowOpen();
                        break;
                    case STATE_OPENED:
                        rotateArrowClosed();
                        // fall through
                    default:
                        transX = 0;
                        break;
                }

                if (animate)
                {
                    endPageLayout.animate().setDuration(200).translationX(transX);
                }
                else
                {
                    endPageLayout.setTranslationX(transX);
                }

                // Visibility is set at once, so when closing with animation the panel is hidden
                // before the 200 ms slide ends.
                endPageLayout.setVisibility(visibility);
            }
        }, milliseconds);
    }
    //</editor-fold>
}
