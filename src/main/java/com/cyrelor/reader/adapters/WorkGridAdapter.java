/*
 * Shows works in a grid with one cell per WorkDownloader: title, release date, cover, an optional
 * subscription label and badge, and a progress button tied to that downloader. Each cell is an
 * observer of its downloader, so changes reported by the downloader update the cell. When a
 * recycled cell is bound, its observer moves from the old downloader to the new one, and detaching
 * the adapter clears all observers. Tapping the button opens the reader, and tapping anywhere else
 * in the cell starts WorkActivity for the work's id.
 */
package com.cyrelor.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrelor.base.Application;
import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.WorkProgressButton;
import com.cyrelor.reader.WorkActivity;
import com.cyrelor.reader.views.WorkViewHolder;
import com.tsunamituna.reader.R;

import java.util.LinkedList;
import java.util.List;

public class WorkGridAdapter extends RecyclerView.Adapter {

    /**
     * The list is held by reference and must be non-null, because getItemCount and detaching read
     * it directly.
     */
    private List<WorkDownloader> works;
    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindWork((GridViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Only a LinkedList is accepted here, while the constructor takes any List.
     */
    public void setWorks(LinkedList<WorkDownloader> works) {
        this.works = works;
        notifyDataSetChanged();
    }

    public WorkGridAdapter(Context ctx, List<WorkDownloader> ws) {
        works = ws;
        context = ctx;
    }

    public GridViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.work_grid_view_entry, parent, false);
        return new GridViewHolder(view);
    }

    public void bindWork(final GridViewHolder holder, int idx) {
        // idx comes from the RecyclerView and runs from 0 to getItemCount() - 1.
        WorkDownloader controller = works.get(idx);
        final Work work = controller.work;

        holder.titleView.setText(work.subName);
        // The pattern gives the full month name, the day without zero padding, and a four-digit
        // year.
        holder.dateView.setText(DateFormat.format("MMMM d, yyyy", work.released));
        holder.bindCover(work, context);
        // The subscription label shows only when subscriptions are enabled app-wide and the work
        // is in at least one subscription. work.subscriptions must be non-null.
        if (Application.properties.isSubscriptionEnabled() && !work.subscriptions.isEmpty()) {
            String subName = Application.properties.getSubscriptionTitle();
            holder.subscriptionView.setText(subName);
            holder.subscriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.subscriptionView.setVisibility(View.GONE);
        }

        // The holder registers before the direct update call, so it shows the current state now
        // and gets later changes. It stays registered until the cell is bound to another work or
        // the adapter is detached.
        if (holder.progressButton.getController() != null) holder.progressButton.getController().deleteObserver(holder);
        controller.addObserver(holder);
        holder.progressButton.setController(controller);
        holder.update(controller, null);

        // Listeners are set again on every bind because a recycled cell would otherwise still
        // point at the work it showed before.
        holder.progressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.openReader();
            }
        });

        holder.contentFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // work is captured when the cell is bound, so the tap opens the work the cell
                // showed at that time.
                Intent intent = WorkActivity.newIntent(context, work.id);
                context.startActivity(intent);
            }
        });

        String badge = work.badge;

        // Both branches set visibility because a recycled cell keeps whatever visibility the
        // previous work left on it. A null or empty badge hides the view.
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
        // deleteObservers removes every observer from each downloader, including any registered
        // outside this adapter.
        for (WorkDownloader work : works) work.deleteObservers();
    }

    /**
     * Finds its views once when created. cover and progressButton are fields inherited from
     * WorkViewHolder and are filled here.
     */
    public static class GridViewHolder extends WorkViewHolder {
        private TextView titleView;
        private TextView dateView;
        private TextView subscriptionView;
        private TextView badgeView;
        private View contentFrame;

        public GridViewHolder(View view) {
            super(view);
            contentFrame = view.findViewById(R.id.content_frame);
            titleView = (TextView) view.findViewById(R.id.series_work_title);
            dateView = (TextView) view.findViewById(R.id.series_work_date);
            cover = (ImageView) view.findViewById(R.id.cover);
            progressButton = (WorkProgressButton) view.findViewById(R.id.read);
            subscriptionView = (TextView) view.findViewById(R.id.subscription_name);
            badgeView = (TextView) view.findViewById(R.id.badge_textview);
        }
    }
}
