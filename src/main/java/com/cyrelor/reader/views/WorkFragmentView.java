/*
 * A work detail page is rebuilt on every bindWork. The page clears the previous content and
 * schedules a delayed cover load. It then inflates section views into the list container: a
 * header, the description, and the features, preview, series and related sections when the work
 * has data for them. setViewState switches between the loading, list and error views with fades.
 * onMeasure sets the list's width before the normal measure pass and centres it horizontally.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.core.util.BestSizeFinder;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.HorizontalImageViewer;
import com.cyrelor.reader.blur.BlurBackgroundTask;
import com.squareup.picasso.Picasso;
import com.tsunamituna.reader.R;

import java.util.Timer;

public class WorkFragmentView extends FrameLayout {
    /**
     * EMPTY_LIST has no case in setViewState, so choosing it leaves every view hidden.
     */
    public static enum ContentState {
        LOADING,
        LIST,
        EMPTY_LIST,
        ERROR
    }

    private View loadingView;
    private View errorView;

    private LinearLayout listContainer;
    private ImageView coverImage;
    private WorkHeaderView headerView;
    private WorkFeatureView featureView;
    private ItemDescriptionView descriptionView;
    private WorkPreviewView previewView;
    private WorkSeriesView seriesView;
    private WorkRelatedView relatedView;
    private FrameLayout.LayoutParams listLayoutParams;
    private Timer coverTimer;

    public WorkFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isLoading() {
        // Reports loading while the loading view has not been looked up yet.
        return  ((loadingView != null) ?
            (loadingView.getVisibility() == VISIBLE) : true);
    }

    public void bindWork(Work workObj, WorkDownloader workDownloader,
                         OnClickListener downloadListener,
                         HorizontalImageViewer.ImageClickListener previewListener,
                         OnClickListener seriesListener,
                         WorkRelatedView.IntentListener relatedListener) {
        // reset runs first so the previous work's sections are unbound and removed before the new
        // ones are added.
        reset();

        // Child views are looked up once, on the first bind, and kept after that.
        if (listContainer == null) {
            loadingView = findViewById(R.id.loading);
            errorView = findViewById(R.id.error);

            listContainer = (LinearLayout) findViewById(android.R.id.list);
            coverImage = (ImageView) findViewById(R.id.cover);

            listLayoutParams = (FrameLayout.LayoutParams)listContainer.getLayoutParams();
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (workObj.cover != null) {
            // The cover URL is picked from the work's cover map for a 16:9 shape at 640, and
            // loading it is delayed.
            String url = BestSizeFinder.findBestSize(workObj.cover, 16.0f/9, 640);
            scheduleCoverLoad(url);
        } else {
            // Without a cover, the previous work's pending and shown covers are dropped.
            if (coverTimer != null) coverTimer.cancel();
            Picasso.with(getContext()).cancelRequest(coverImage);
            coverImage.setImageDrawable(null);
        }

        headerView = (WorkHeaderView)inflater.inflate(R.layout.view_work_header, listContainer, false);
        headerView.bind(workObj, workDownloader, downloadListener);
        listContainer.addView(headerView);

        // The features section is added only when the work has at least one feature.
        if (workObj.features != null && workObj.features.numberOfFeatures() > 0) {
            Log.i("WorkFragmentView", "work num features = " + workObj.features.numberOfFeatures());
            featureView = (WorkFeatureView) inflater.inflate(R.layout.view_work_feature, listContainer, false);
            featureView.setFeatures(workObj.features);
            listContainer.addView(featureView);
        } else {
            Log.i("WorkFragmentView", "work is null OR num features = 0");
        }

        descriptionView = (ItemDescriptionView) inflater.inflate(R.layout.view_work_description, listContainer, false);
        descriptionView.bind(workObj);
        descriptionView.setSeparatorVisible(true);
        listContainer.addView(descriptionView);

        if (workObj.previewImages != null) {
            previewView = (WorkPreviewView) inflater.inflate(R.layout.view_work_preview, listContainer, false);
            previewView.bind(workObj, previewListener);
            previewView.setSeparatorVisible(true);
            listContainer.addView(previewView);
        }

        if (workObj.series != null) {
            seriesView = (WorkSeriesView) inflater.inflate(R.layout.view_work_series, listContainer, false);
            seriesView.bind(workObj.series);
            seriesView.setOnClickListener(seriesListener);
            seriesView.setSeparatorVisible(true);
            listContainer.addView(seriesView);
        }

        if ((workObj.related != null) && (!workObj.related.isEmpty())) {
            relatedView = (WorkRelatedView) inflater.inflate(R.layout.view_work_related, listContainer, false);
            relatedView.bind(workObj, relatedListener);
            relatedView.setSeparatorVisible(true);
            listContainer.addView(relatedView);
        }

        // The list and cover are made visible only after every section has been added.
        setViewState(ContentState.LIST);
    }

    public void reset() {
        // The list container is emptied first. The section views are then cleared individually,
        // and the header is unbound from its downloader.
        clearList();

        if (headerView != null) {
            headerView.unbind();
        }

        if (featureView != null) {
            featureView.clear();
        }

        if (descriptionView != null) {
            descriptionView.clear();
        }

        if (previewView != null) {
            previewView.clear();
        }

        if (seriesView != null) {
            seriesView.clear();
        }

        if (relatedView != null) {
            relatedView.clear();
        }
    }

    public void clearList() {
        if (listContainer != null) {
            listContainer.removeAllViews();
        }
    }

    private void scheduleCoverLoad(String url) {
        // Cancelling the earlier timer discards a cover task that has not yet run. If bindWork is
        // called twice within 500 ms, only the last URL is loaded.
        if (coverTimer != null) {
            coverTimer.cancel();
        }
        coverTimer = new Timer();
        // The blur task is scheduled on the Timer's own background thread, 500 ms after
        // scheduling.
        coverTimer.schedule(new BlurBackgroundTask(getContext(), coverImage, url), 500);
    }

    public void setViewState(ContentState contentState) {
        // A first load that fails comes before any bind has looked these up.
        if (errorView == null) {
            loadingView = findViewById(R.id.loading);
            errorView = findViewById(R.id.error);
        }
        // All four views are hidden first, then the chosen state shows its own, so the states
        // never overlap.
        setViewVisible(loadingView, false);
        setViewVisible(errorView, false);

        setViewVisible(coverImage, false);
        setViewVisible(listContainer, false);

        switch (contentState) {
            case LOADING: {
                setViewVisible(loadingView, true);
                break;
            }
            case LIST: {
                setViewVisible(coverImage, true);
                setViewVisible(listContainer, true);
                break;
            }
            case ERROR: {
                setViewVisible(errorView, true);
                break;
            }
        }
    }

    private void setViewVisible(View view, boolean vis) {
        if (view == null) {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(getContext(),
            vis ? android.R.anim.fade_in : android.R.anim.fade_out);
        view.startAnimation(animation);

        view.setVisibility(vis ? VISIBLE : GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The list width is set from the measure spec before super.onMeasure, so the children are
        // measured at the new width.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // center the list horizontally, at least 80% of the width
        if (listLayoutParams != null) {
            Resources resources = getResources();
            boolean isLandscape = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

            // Worked example: in portrait at width 1080, the list is max(1080, 864) = 1080 wide
            // with inset 0. In landscape at width 1920, it is max(480, 1536) = 1536 wide with
            // inset (1920 − 1536) / 2 = 192.
            float adjWidth = isLandscape ? 480 : width;
            adjWidth = Math.max(adjWidth, width * 0.8f);

            int layoutLeftInset = (width - (int)adjWidth) / 2;

            listLayoutParams.width = (int)adjWidth;

            listContainer.setLayoutParams(listLayoutParams);
            listContainer.setX(layoutLeftInset);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
