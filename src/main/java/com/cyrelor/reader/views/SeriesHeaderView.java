/*
 * Fills a series header with name, sub-name, an optional badge and a cover image; bind looks up
 * the child views once, and loadCover fetches the cover asynchronously with Picasso, sized to the
 * layout's full width.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.base.core.util.BestSizeFinder;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.reader.layout.ImageLayoutManager;
import com.squareup.picasso.Picasso;
import com.tsunamituna.reader.R;

/**
 * Displays the series header section of the {@link com.cyrelor.reader.views.SeriesFragmentView}.
 */
public class SeriesHeaderView extends LinearLayout {

    private ImageView coverView;
    private TextView nameView;
    private TextView subNameView;
    private TextView badgeView;

    public SeriesHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clear();
    }

    /**
     * Cleanup hook for this view; there is currently nothing to release.
     */
    public void clear() {
    }

    /**
     * Binds a series to this view
     */
    public void bind(final Series series) {
        clear();
        // Lookups run only on the first bind; a non-null coverView marks them as done.
        if (coverView == null) {
            coverView = (ImageView) findViewById(R.id.cover);
            nameView = (TextView) findViewById(R.id.name);
            subNameView = (TextView) findViewById(R.id.subname);
            badgeView = (TextView) findViewById(R.id.badge_textview);
        }
        nameView.setText(series.name);
        subNameView.setText(series.subName);

        String badgeText = series.badge;
        // The badge shows only when its text is neither null nor empty, and is hidden otherwise so
        // a previous series' badge does not linger.
        if (!TextUtils.isEmpty(badgeText)) {
            badgeView.setText(badgeText);
            badgeView.setVisibility(VISIBLE);
        } else {
            badgeView.setVisibility(GONE);
        }
        loadCover(series);
    }

    public void loadCover(final Series series) {
        if (series.cover != null) {
            // The layout's full width caps the size BestSizeFinder picks for a 16:9 image.
            long maxWidth = ImageLayoutManager.getInstance().getLayout(getResources()).fullWidth;
            final String seriesHeaderCoverUrl = BestSizeFinder.findBestSize(series.cover, 16d / 9d, maxWidth);
            // Picasso loads into coverView off the main thread and replaces any earlier request
            // still pending for this view.
            Picasso.with(getContext()).load(seriesHeaderCoverUrl).into(coverView);
            coverView.setContentDescription(series.fullName);
        } else {
            // Without a cover, a previous series' cover and its pending load are dropped.
            Picasso.with(getContext()).cancelRequest(coverView);
            coverView.setImageDrawable(null);
            coverView.setContentDescription(null);
        }
    }
}
