/*
 * Header for a single work. bind looks up its subviews once and fills the cover, titles, release
 * date, subscription label and badge. It then observes a WorkDownloader and calls update so the
 * view syncs at once. update runs on the UI thread and uses the downloader's status and the work's
 * availability to refresh the read button's progress and to show or hide the unavailable notice
 * and the remove button. onReadClicked and onRemoveClicked act through the same downloader, and
 * detaching from the window unbinds. onMeasure pins widths to the single column and reads layout
 * params cached in bind, so bind must come before the first measure.
 */
package com.cyrelor.reader.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.base.Application;
import com.cyrelor.base.LoaderObservable;
import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.asset.WorkContentStore;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.BestSizeFinder;
import com.cyrelor.base.loaders.PurchaseManager;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.WorkProgressButton;
import com.cyrelor.reader.ReaderActivity;
import com.cyrelor.reader.layout.ImageLayoutManager;
import com.squareup.picasso.Picasso;
import com.tsunamituna.reader.R;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * View that displays a header for a Work to be viewed
 */
public class WorkHeaderView extends LinearLayout implements Observer {

    // resources
    private static float density = -1.0f;

    // references
    private Work work;
    /**
     * The downloader being observed; bind sets it and unbind nulls it, and update drops
     * notifications from any other Observable.
     */
    private WorkDownloader controller;

    // subviews
    private ImageView coverView;
    private LinearLayout textArea;
    private TextView nameView;
    private TextView subNameView;
    private TextView dateView;
    private TextView subscriptionNameView;
    private TextView badgeView;
    private FrameLayout headerFrame;
    private Button removeButton;
    private WorkProgressButton readButton;
    private TextView unavailableView;

    // subview layout params
    private FrameLayout.LayoutParams coverLayoutParams;
    /**
     * Layout params are cached on the first bind and then changed in onMeasure and in the header
     * frame's layout listener.
     */
    private LinearLayout.LayoutParams textAreaLayoutParams;
    private LinearLayout.LayoutParams headerFrameLayoutParams;
    private LinearLayout.LayoutParams removeButtonLayoutParams;
    private LinearLayout.LayoutParams readButtonLayoutParams;
    private FrameLayout.LayoutParams unavailableLayoutParams;
    /**
     * Width over height of the cover, 3:4 by default; bindCover replaces it with a work's non-zero
     * originalAspectRatio, and nothing resets it between binds.
     */
    private float aspectRatio = 3f / 4f;

    /**
     * Reads the display density into the static field only while it still holds the -1 unset
     * marker, so one lookup serves all instances.
     */
    public WorkHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (density == -1.0f) {
            final Resources r = getResources();
            density = r.getDisplayMetrics().density;
        }
    }

    /**
     * Detaching stops observation, so the downloader no longer calls back into a view that is off
     * screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unbind();
    }

    /**
     * unbind runs first, so at most one downloader is observed. Subview lookups run only while
     * coverView is null, so the clickListener given on the first bind stays on the cover for later
     * binds. The TargetApi annotation matches removeOnGlobalLayoutListener, which needs API 16.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bind(final Work work, WorkDownloader controller, final OnClickListener clickListener) {
        unbind();
        this.work = work;
        this.controller = controller;

        if (coverView == null) {
            coverView = (ImageView)findViewById(R.id.cover);
            coverView.setOnClickListener(clickListener);
            textArea = (LinearLayout)findViewById(R.id.text_area);
            nameView = (TextView)findViewById(R.id.name);
            subNameView = (TextView)findViewById(R.id.subname);
            dateView = (TextView)findViewById(R.id.date);
            subscriptionNameView = (TextView) findViewById(R.id.subscription_name);
            badgeView = (TextView) findViewById(R.id.badge_textview);
            headerFrame = (FrameLayout)findViewById(R.id.work_header_frame);
            removeButton = (Button)findViewById(R.id.remove);
            readButton = (WorkProgressButton)findViewById(R.id.read);
            unavailableView = (TextView)findViewById(R.id.unavailable);

            coverLayoutParams = (FrameLayout.LayoutParams)coverView.getLayoutParams();
            textAreaLayoutParams = (LinearLayout.LayoutParams)textArea.getLayoutParams();
            headerFrameLayoutParams = (LinearLayout.LayoutParams)headerFrame.getLayoutParams();
            removeButtonLayoutParams = (LinearLayout.LayoutParams)removeButton.getLayoutParams();
            readButtonLayoutParams = (LinearLayout.LayoutParams)readButton.getLayoutParams();
            unavailableLayoutParams = (FrameLayout.LayoutParams)unavailableView.getLayoutParams();
        }

        coverView.setContentDescription(work.fullName);
        bindCover(work);
        nameView.setText(work.name);
        subNameView.setText(work.subName);
        // released is shown with the full month name, the day and a four-digit year.
        dateView.setText(DateFormat.format("MMMM d, yyyy", work.released));
        // The remove button starts hidden on every bind; update reveals it only for a complete
        // download.
        removeButton.setVisibility(INVISIBLE);
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onRemoveClicked();
            }
        });

        readButton.setController(controller);
        readButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onReadClicked();
            }
        });

        // The subscription label shows only when subscriptions are enabled app-wide and this work
        // lists at least one subscription; otherwise it is GONE and takes no space.
        if (Application.properties.isSubscriptionEnabled() && !work.subscriptions.isEmpty()) {
            final String subscriptionName = Application.properties.getSubscriptionTitle();
            subscriptionNameView.setText(subscriptionName);
            subscriptionNameView.setVisibility(VISIBLE);
        } else {
            subscriptionNameView.setVisibility(GONE);
        }

        // TextUtils.isEmpty treats null and the empty string alike, so either one hides the badge.
        if (!TextUtils.isEmpty(work.badge)) {
            badgeView.setText(work.badge);
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }

        // Calling update directly after registering syncs the view with the current download state
        // instead of waiting for the next change.
        controller.addObserver(this);
        update(controller, null);

        // Once laid out, the header frame's height is set to span from the date's bottom to the
        // cover's bottom, e.g. 400 − 150 = 250 px. The listener then removes itself, so this runs
        // once per bind.
        headerFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int height = coverView.getBottom() - dateView.getBottom();
                headerFrameLayoutParams.height = height;
                headerFrame.setLayoutParams(headerFrameLayoutParams);
                headerFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Repeated calls do nothing once the downloader is cleared. Nulling the field also makes
     * update runnables that are still queued return early.
     */
    public void unbind() {
        if (controller != null) {
            controller.deleteObserver(this);
            controller = null;
        }
    }

    /**
     * A null work is ignored. originalCover takes precedence over cover; with neither, no request
     * is made and the previous image stays. BestSizeFinder picks the URL for aspectRatio at the
     * single column width, and Picasso loads it into coverView.
     */
    public void bindCover(Work w) {
        if(w == null) {
            return;
        }
        Map<String, String> cover = null;

        // Zero means the work has no ratio of its own, so the current ratio is kept.
        if(w.originalAspectRatio != 0f){
            aspectRatio = w.originalAspectRatio;
        }

        if(w.originalCover != null) {
            cover = w.originalCover;
        }else if(w.cover != null){
            cover = w.cover;
        }

        if(cover != null) {
            ImageLayoutManager.Layout layout = ImageLayoutManager.getInstance().getLayout(getResources());
            String url = BestSizeFinder.findBestSize(cover, aspectRatio, layout.singleColumnWidth);
            Picasso.with(getContext()).load(url).into(coverView);
        }
    }

    /**
     * Only the bound downloader's notifications pass. The body runs through runOnUiThread so views
     * change on the UI thread whichever thread notified, and the cast requires the context to be
     * an Activity.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (controller != o) {
            return;
        }

        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Re-checked inside the runnable because, by the time it runs, unbind may have
                // cleared the downloader or no bind may have looked up the views yet.
                if (controller == null || readButton == null) {
                    return;
                }

                readButton.updateProgress(controller);

                // No download status yet. A paid, available work whose SKU has neither a purchase
                // nor details shows the unavailable view with its current text. A non-available
                // work shows it with a geo or default message unless it is pre-release. Otherwise it
                // is hidden.
                unavailableView.setVisibility(GONE);
                if (controller.downloadStatus == null) {
                    Work w = controller.work;
                    final Work.Availability availability = w.availability();

                    if (availability == Work.Availability.AVAILABLE) {
                        if (w.paid) {
                            final PurchaseManager.SkuEntry skuEntry = controller.selectOption();
                            if (!controller.cancelled && skuEntry != null && !skuEntry.hasPurchase() && skuEntry.skuDetails == null) {
                                unavailableView.setVisibility(VISIBLE);
                            }
                        }
                    } else {
                        if (!w.preRelease()) {
                            unavailableView.setVisibility(VISIBLE);

                            // Other unavailable states keep whatever text the view already has.
                            if (availability == Work.Availability.NOT_AVAILABLE_REGION) {
                                unavailableView.setText(R.string.series_unavailable_geo);
                            } else if (availability == Work.Availability.NOT_AVAILABLE) {
                                unavailableView.setText(R.string.series_unavailable_default);
                            }
                        }
                    }
                } else if (controller.downloadStatus.getState() == AssetProvider.LoadStatus.LoadState.COMPLETE) {
                    // Other download states leave the remove button's visibility unchanged here.
                    removeButton.setVisibility(VISIBLE);
                }
            }
        });
    }

    /**
     * Disabling first blocks repeat taps. With no status it starts a download, when loaded it
     * opens the reader or prompts for an update, and otherwise it cancels the running download. In
     * this method the button is re-enabled only by the update dialog's onReadCurrent and onDismissed.
     */
    public void onReadClicked() {
        readButton.setEnabled(false);

        final AssetProvider.LoadStatus status = controller.downloadStatus;
        final Context context = getContext();

        if (status == null) {
            controller.startDownload();
            Analytics.getInstance().trackWorkDownload(controller.work.id);
        } else if (status.isComplete()) {
            if (controller.updateAvailable) {
                controller.showUpdateDialog(context, new LoaderObservable.UpdateChoiceListener() {
                    @Override
                    public void onReadCurrent() {
                        final Work work = controller.work;
                        context.startActivity(ReaderActivity.createIntent(context, work.id, work.rightToLeft));
                        Analytics.getInstance().trackWorkUpdateRead(controller.work.id);
                        readButton.setEnabled(true);
                    }

                    @Override
                    public void onUpdate() {
                        Analytics.getInstance().trackWorkUpdateDo(controller.work.id);
                    }

                    @Override
                    public void onDismissed() {
                        readButton.setEnabled(true);
                    }
                });
                // The prompt is tracked as soon as the dialog is requested, before the reader
                // picks an option.
                Analytics.getInstance().trackWorkUpdatePrompt(controller.work.id);
            } else {
                final Work work = controller.work;
                context.startActivity(ReaderActivity.createIntent(context, work.id, work.rightToLeft));
                Analytics.getInstance().trackWorkRead(controller.work.id);
            }
        } else {
            // Any non-null status that is not complete counts as running and is cancelled.
            controller.cancelDownload();
            Analytics.getInstance().trackWorkCancel(controller.work.id);
        }
    }

    /**
     * Requires a prior bind; without the work, the downloader or the looked-up button it logs and
     * returns. The content is deleted first and two analytics events follow. The downloader is
     * then cleared and its status refreshed before update re-reads it, and finally the remove
     * button is hidden.
     */
    public void onRemoveClicked() {

        if(work == null || controller == null || removeButton == null) {
            Log.e("WorkHeaderView","work, controller or removeButton is null onRemoveClicked()");
            return;
        }

        // delete the work from the device
        WorkContentStore.getInstance().deleteWork(work.id);

        // track this
        Analytics.getInstance().trackWorkDeletedEvent(work.id);
        Analytics.getInstance().trackWorkDeletedBrowse(work.id);

        controller.clear();
        controller.refreshDownloadStatus();

        // refresh our view
        update(controller, null);
        removeButton.setVisibility(INVISIBLE);

    }

    /**
     * Layout params are adjusted before super.onMeasure so LinearLayout measures the children at
     * the new sizes. Cover height is the column width over aspectRatio, e.g. 300 / 0.75 = 400 px,
     * truncated to int.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final ImageLayoutManager.Layout layout = ImageLayoutManager.getInstance().getLayout(getResources());
        final float height = layout.singleColumnWidth / aspectRatio;

        coverLayoutParams.width = layout.singleColumnWidth;
        coverLayoutParams.height = (int)height;
        coverView.setLayoutParams(coverLayoutParams);

        // The column width goes into the weight, not the width, so the text area shares leftover
        // space in proportion to that number.
        textAreaLayoutParams.weight = layout.singleColumnWidth;
        textArea.setLayoutParams(textAreaLayoutParams);

        removeButtonLayoutParams.width = layout.singleColumnWidth;
        removeButton.setLayoutParams(removeButtonLayoutParams);

        readButtonLayoutParams.width = layout.singleColumnWidth;
        readButton.setLayoutParams(readButtonLayoutParams);

        unavailableLayoutParams.width = layout.singleColumnWidth;
        // 30 dp converted to pixels with the cached density, e.g. 60 px at density 2.
        unavailableLayoutParams.height = (int)(30 * density);

        unavailableView.setLayoutParams(unavailableLayoutParams);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
