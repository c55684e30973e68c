/*
 * Shows works as list rows, one per WorkDownloader, with the same title, date, cover, subscription
 * and badge handling as the grid, plus feature icons, a remove button and an unavailable notice.
 * Each row observes its downloader. The update override turns the download status and the work's
 * availability into the notice's visibility and text, and shows the remove button once a download
 * is complete. onRemoveClicked deletes the stored content, records two analytics events, refreshes
 * the status and redraws the row.
 */
package com.cyrelor.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.base.Application;
import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.asset.WorkContentStore;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.loaders.PurchaseManager;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.WorkProgressButton;
import com.cyrelor.reader.WorkActivity;
import com.cyrelor.reader.views.WorkViewHolder;
import com.tsunamituna.reader.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

public class WorkListAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Must be non-null, because getItemCount and onDetachedFromRecyclerView use it without a
     * check.
     */
    private List<WorkDownloader> works;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindWork((WorkListViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setWorks(LinkedList<WorkDownloader> works) {
        this.works = works;
        notifyDataSetChanged();
    }

    public WorkListAdapter(Context ctx, List<WorkDownloader> ws) {
        context = ctx;
        works = ws;
    }

    public WorkListViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.work_list_view_entry, parent, false);
        return new WorkListViewHolder(view);
    }


    public void bindWork(final WorkListViewHolder holder, int idx) {

        WorkDownloader controller = works.get(idx);
        final Work work = controller.work;

        holder.titleView.setText(work.subName);
        holder.dateView.setText(DateFormat.format("MMMM d, yyyy", work.released));
        holder.bindCover(work, context);
        // The button is hidden before the update call below, so update can show it again only for
        // a completed download. Without this step a recycled row would keep the button from its
        // previous work.
        holder.removeButton.setVisibility(View.INVISIBLE);
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.onRemoveClicked();
            }
        });
        // Registers before the direct update so the row starts in the current state. It stays
        // registered until the row is bound to another work or the adapter is detached.
        if (holder.progressButton.getController() != null) holder.progressButton.getController().deleteObserver(holder);
        controller.addObserver(holder);
        holder.progressButton.setController(controller);
        holder.update(controller, null);

        // Listeners are set again on each bind so a recycled row never acts on the work it showed
        // before.
        holder.progressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.openReader();
            }
        });

        holder.contentFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = WorkActivity.newIntent(context, work.id);
                context.startActivity(intent);
            }
        });

        // Recycled rows still hold the icons of their previous work, so the icons are cleared
        // before new ones are added.
        holder.featureIcons.removeAllViews();

        if (work.features != null && work.features.numberOfFeatures() > 0) {
            // One LayoutParams instance is shared by every icon in the row. Each icon gets
            // wrap-content size and an end margin.
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // getDimension returns pixels as a float, and the cast drops the fraction.
            int margin = (int) context.getResources().getDimension(R.dimen.series_work_margin);
            layoutParams.setMarginEnd(margin);

            // Icons are added in a fixed order: motion, pano, parallax, sound, spread. For
            // example, a work with only pano and sound gets two icons in that order.
            if (work.features.motion) {
                addFeatureIcon(R.drawable.feature_motion, holder, layoutParams);
            }

            if (work.features.pano) {
                addFeatureIcon(R.drawable.feature_pano, holder, layoutParams);
            }

            if (work.features.parallax) {
                addFeatureIcon(R.drawable.feature_parallax, holder, layoutParams);
            }

            if (work.features.sound) {
                addFeatureIcon(R.drawable.feature_sound, holder, layoutParams);
            }

            if (work.features.spread) {
                addFeatureIcon(R.drawable.feature_spread, holder, layoutParams);
            }
        }

        // The label shows only when subscriptions are enabled and the work belongs to at least one
        // subscription. work.subscriptions must be non-null.
        if (Application.properties.isSubscriptionEnabled() && !work.subscriptions.isEmpty()) {
            String subscriptionName = Application.properties.getSubscriptionTitle();
            holder.subscriptionView.setText(subscriptionName);
            holder.subscriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.subscriptionView.setVisibility(View.GONE);
        }

        String badge = work.badge;

        // A null or empty badge hides the view. Both branches are needed because rows are
        // recycled.
        if (!TextUtils.isEmpty(badge)) {
            holder.badgeView.setText(badge);
            holder.badgeView.setVisibility(View.VISIBLE);
        } else {
            holder.badgeView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return works.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // This removes every observer from each downloader, not only the rows of this adapter.
        for (WorkDownloader work : works) work.deleteObservers();
    }

    private void addFeatureIcon(int drawableId, WorkListViewHolder holder, LinearLayout.LayoutParams layoutParams) {
        // The drawable is set as the background, so each icon takes the drawable's size under wrap
        // content.
        ImageView icon = new ImageView(context);
        icon.setBackgroundResource(drawableId);
        icon.setLayoutParams(layoutParams);
        holder.featureIcons.addView(icon);
    }

    public static class WorkListViewHolder extends WorkViewHolder {
        /**
         * Used only for the log line in onRemoveClicked.
         */
        static final String TAG = "WorkListViewHolder";

        private TextView titleView;
        private TextView dateView;
        /**
         * Shown by update when the work cannot be read or bought.
         */
        private TextView unavailableView;
        private LinearLayout featureIcons;
        private Button removeButton;
        private View contentFrame;
        private TextView subscriptionView;
        private TextView badgeView;

        public WorkListViewHolder(View view) {
            super(view);
            contentFrame = view.findViewById(R.id.content_frame);
            titleView = (TextView) view.findViewById(R.id.series_work_title);
            dateView = (TextView) view.findViewById(R.id.series_work_date);
            cover = (ImageView) view.findViewById(R.id.cover);
            unavailableView = (TextView) view.findViewById(R.id.unavailable);
            featureIcons = (LinearLayout) view.findViewById(R.id.series_work_feature_icons);
            progressButton = (WorkProgressButton) view.findViewById(R.id.read);
            removeButton = (Button) view.findViewById(R.id.remove);
            subscriptionView = (TextView) view.findViewById(R.id.subscription_name);
            badgeView = (TextView) view.findViewById(R.id.badge_textview);
        }

        @Override
        public void update(Observable observable, Object data) {
            // The base holder handles its own part of the update before the checks below.
            super.update(observable, data);

            WorkDownloader controller = null;

            // Any observable that is not a WorkDownloader ends the update after the base handling.
            if (observable instanceof WorkDownloader) {
                controller = (WorkDownloader) observable;
            }
            if (controller == null) return;

            AssetProvider.LoadStatus downloadStatus = controller.downloadStatus;
            // A null status means nothing is downloaded, so availability decides whether the
            // notice appears. Otherwise it stays hidden.
            unavailableView.setVisibility(View.GONE);
            if (downloadStatus == null) {
                Work work = controller.work;
                Work.Availability availability = work.availability();
                // An available free work never shows the notice. An available paid work shows it
                // only if the download was not cancelled, an option was selected, that option has
                // no purchase and it has no skuDetails.
                if (availability == Work.Availability.AVAILABLE) {
                    if (work.paid) {
                        PurchaseManager.SkuEntry sku = controller.selectOption();
                        if (!controller.cancelled && sku != null && !sku.hasPurchase() && sku.skuDetails == null) {
                            unavailableView.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (!work.preRelease()) {
                    unavailableView.setVisibility(View.VISIBLE);
                    if (availability == Work.Availability.NOT_AVAILABLE_REGION) {
                        unavailableView.setText(R.string.series_unavailable_geo);
                    } else if (availability == Work.Availability.NOT_AVAILABLE) {
                        unavailableView.setText(R.string.series_unavailable_default);
                    }
                }
            } else if (downloadStatus.getState() == AssetProvider.LoadStatus.LoadState.COMPLETE) {
                // update never hides this button, so hiding it is left to bindWork and
                // onRemoveClicked.
                removeButton.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Runs when the remove button is tapped. It works on the downloader currently set on the
         * progress button.
         */
        public void onRemoveClicked() {
            WorkDownloader controller = progressButton.getController();
            Context context = removeButton.getContext();
            if (removeButton == null || controller == null || context == null) {
                Log.e(TAG, "controller, context, or removeButton is null onRemoveClicked()");
                return;
            }
            String workId = controller.work.id;
            WorkContentStore store = WorkContentStore.getInstance();
            store.deleteWork(workId);
            // Two separate analytics events are recorded for each deletion, both keyed by the work
            // id.
            Analytics.getInstance().trackWorkDeletedEvent(workId);
            Analytics.getInstance().trackWorkDeletedBrowse(workId);
            // The status is refreshed first so that the update call after it reads the state left
            // by the deletion.
            controller.refreshDownloadStatus();
            update(controller, null);
            // The button is hidden after update because update can only show it, never hide it.
            removeButton.setVisibility(View.INVISIBLE);
        }
    }
}
