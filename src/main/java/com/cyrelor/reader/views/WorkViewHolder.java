/*
 * Base RecyclerView holder for a work, with a cover image and a progress button that subclasses
 * assign. The button's WorkDownloader drives it: openReader starts, opens or cancels according to
 * the load status, and update, as the Observer callback, refreshes the button's progress.
 * bindCover loads a 3:4 cover sized to the single column width.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.cyrelor.base.LoaderObservable;
import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.BestSizeFinder;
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
 * The Base View Holder for the RecyclerView, displaying a Work.
 */
public abstract class WorkViewHolder extends RecyclerView.ViewHolder implements Observer {
    private static final String TAG = "WorkViewHolder";

    /**
     * Cover View
     */
    public ImageView cover;

    /**
     * Button that downloads, opens or cancels the work
     */
    public WorkProgressButton progressButton;

    public WorkViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Downloads, opens or cancels the work depending on its load status
     */
    public void openReader() {
        // Nothing happens until a subclass sets progressButton. The button must also hold a
        // controller, which is used without a null check.
        if(progressButton == null) {
            return;
        }

        final WorkDownloader controller = progressButton.getController();
        final Context context = progressButton.getContext();

        // Disabled before acting to block repeat taps; within this method only the update dialog's
        // onReadCurrent and onDismissed enable it again.
        progressButton.setEnabled(false);

        final AssetProvider.LoadStatus status = controller.downloadStatus;
        if (status == null) {
            controller.startDownload();
            Analytics.getInstance().trackWorkDownload(controller.work.id);
        } else if (status.isComplete()) {
            // With an update pending, the dialog decides: reading the current copy opens the
            // reader, while choosing to update only tracks the choice.
            if (controller.updateAvailable) {
                controller.showUpdateDialog(context, new LoaderObservable.UpdateChoiceListener() {
                    @Override
                    public void onReadCurrent() {
                        final Work work = controller.work;
                        context.startActivity(ReaderActivity.createIntent(context, work.id, work.rightToLeft));
                        Analytics.getInstance().trackWorkUpdateRead(controller.work.id);
                        progressButton.setEnabled(true);
                    }

                    @Override
                    public void onUpdate() {
                        Analytics.getInstance().trackWorkUpdateDo(controller.work.id);
                    }

                    @Override
                    public void onDismissed() {
                        progressButton.setEnabled(true);
                    }
                });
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
     * The argument is ignored. An Observable that is not a WorkDownloader is logged rather than
     * thrown, while progressButton must already be set.
     */
    @Override
    public void update(Observable observable, Object o) {
        try {
            final WorkDownloader controller = (WorkDownloader) observable;
            progressButton.updateProgress(controller);
        } catch(final ClassCastException e) {
            Log.e(TAG, "Observable object was not a WorkDownloader: ", e);
        }
    }

    /**
     * Helper method to retrieve the cover
     */
    public void bindCover(final Work w, Context context) {
        if(w == null) {
            return;
        }

        Map<String, String> cover = null;
        // originalCover takes precedence; with neither map nothing loads and the content
        // description stays as before.
        if(w.originalCover != null) {
            cover = w.originalCover;
        }else if(w.cover != null){
            cover = w.cover;
        }

        if(cover != null) {
            // The ratio is fixed at 3:4 here, whatever ratio the work itself carries.
            String url = BestSizeFinder.findBestSize(cover, 3f / 4f,
                    ImageLayoutManager.getInstance().getLayout(context.getResources()).singleColumnWidth);

            // fit defers sizing to the ImageView's measured bounds, centerCrop fills them and
            // crops the overflow, and the logo shows until the image arrives.
            Picasso.with(context).load(url).fit().centerCrop().placeholder(R.drawable.stat_notify_logo).into(this.cover);

            this.cover.setContentDescription(w.fullName);
        }
    }

}
