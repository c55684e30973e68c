/*
 * Lays out one cover per related entry of a bound work and opens the matching screen on tap. bind
 * inflates a CoverView per entry into the contents container and records it in a list that
 * onMeasure sizes as a three-column grid cell. Taps go to openWork, which picks an Intent by the
 * entry's type, hands it to the IntentListener given at bind and tracks the selection.
 */
package com.cyrelor.reader.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.CoverView;
import com.cyrelor.reader.CollectionActivity;
import com.cyrelor.reader.SeriesActivity;
import com.cyrelor.reader.WorkActivity;
import com.squareup.picasso.Picasso;
import com.tsunamituna.reader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a view of related works
 */
public class WorkRelatedView extends LinearLayout {

    // resources
    private static float density = -1.0f;

    // subviews
    private LinearLayout contents;
    private View separator;

    private Work work;
    /**
     * Mirrors the covers added to contents so onMeasure can size them; clear empties both
     * together.
     */
    private List<CoverView> covers = new ArrayList<>();

    private IntentListener listener;

    /**
     * Density is loaded once for all instances and used by onMeasure to turn dp spacing into
     * pixels.
     */
    public WorkRelatedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (density == -1.0f) {
            final Resources r = getResources();
            density = r.getDisplayMetrics().density;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bind(final Work work, IntentListener listener) {
        clear();

        if (contents == null) {
            contents = (LinearLayout)findViewById(R.id.contents);
            separator = findViewById(R.id.separator);
        }

        // The listener and work are stored before the null check, so binding null still replaces
        // them and openWork then ignores taps.
        this.listener = listener;
        this.work = work;

        if(work == null || work.related == null) {
            return;
        }

        final Picasso picasso = Picasso.with(getContext());
        for (final Work w : work.related) {
            final CoverView coverView =
                    (CoverView)LayoutInflater.from(getContext())
                    .inflate(R.layout.view_cover, contents, false);
            coverView.setData(w.cover, w.name, w.subName, picasso);
            coverView.setSubnameVisible(false);
            coverView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWork(w);
                }
            });

            // A 1 px inset lets the image_border background show around the cover. setBackground
            // needs API 16, which matches the annotation.
            coverView.setPadding(1, 1, 1, 1);
            coverView.setBackground(getResources().getDrawable(R.drawable.image_border));

            contents.addView(coverView);
            covers.add(coverView);
        }
    }

    public void clear() {
        if (contents != null) {
            contents.removeAllViews();
        }
        covers.clear();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example at width 1080 and density 2: the margin is 10 and the gap 20, so each cover is
        // (1080 − 20 − 40) / 3 = 340 px wide and 340 × 4 / 3 ≈ 453 px high, truncated when
        // measured.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final float margin = 5 * density;
        final float padding = 5 * density * 2;
        final int columns = 3;
        final float totalMargin = margin * 2;
        final float totalPadding = padding * (columns - 1);
        final float coverWidth = (width - totalMargin - totalPadding) / columns;
        final float coverHeight = coverWidth * 4 / 3;

        if (covers != null && !covers.isEmpty()) {
            for (CoverView c : covers) {
                c.measure(
                        MeasureSpec.makeMeasureSpec((int)coverWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)coverHeight, MeasureSpec.EXACTLY));

            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * separator is looked up in bind, so this needs a prior bind.
     */
    public void setSeparatorVisible(boolean visible) {
        separator.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Returns without action when either work or the context is missing.
     */
    public void openWork(Work selectedWork) {
        if (selectedWork == null || this.work == null) {
            return;
        }

        final Context context = getContext();
        if (context == null) {
            return;
        }

        Intent intent;

        // category, collection and any unlisted type open CollectionActivity, and bio opens
        // nothing. type must be non-null, because a string switch on null throws
        // NullPointerException.
        switch (selectedWork.type) {
            case "category":
            case "collection":
                intent = CollectionActivity.newIntent(context, selectedWork.id, selectedWork.type, false);
                break;
            case "series":
                intent = SeriesActivity.createIntent(context, selectedWork.id);
                break;
            case "work":
                intent = WorkActivity.newIntent(context, selectedWork.id);
                break;
            case "bio":
                intent = null;
                break;
            default:
                intent = CollectionActivity.newIntent(context, selectedWork.id, selectedWork.type, false);
                break;
        }

        // The listener and analytics are reached only when a screen was chosen; the event records
        // both the selected work's id and the bound work's id.
        if (intent != null) {
            listener.launch(intent);
            Analytics.getInstance().trackRelatedWorkSelected(selectedWork.id, this.work.id);
        }

    }

    /**
     * Callback through which the host starts the Intent that openWork builds.
     */
    public interface IntentListener {
        public void launch(Intent intent);
    }
}
