/*
 * Series row for the series list. bind fills the cover, name, subname and description, then after
 * layout stretches the description down to the cover's bottom edge. onMeasure sizes the cover to
 * two of three columns at 16:9, and bindCover asks for a 16:9 image at the double column width.
 * Subviews are looked up on the first bind, so bind must come before measuring and before
 * setSeparatorVisible.
 */
package com.cyrelor.reader.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.base.core.util.BestSizeFinder;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.reader.layout.ImageLayoutManager;
import com.squareup.picasso.Picasso;
import com.tsunamituna.reader.R;

/**
 * View to show a series on the series list page
 */
public class WorkSeriesView extends LinearLayout {

    // resources
    private static int coverWidth = -1;
    private static float density = -1.0f;

    // subviews
    private ImageView cover;
    private TextView nameView;
    private TextView subNameView;
    private TextView descriptionView;
    private View separator;

    // subview layout params
    private LinearLayout.LayoutParams coverLayoutParams;
    private LinearLayout.LayoutParams descriptionLayoutParams;

    public WorkSeriesView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // coverWidth doubles as the flag that loads both static values once for all instances.
        if (coverWidth == -1) {
            final Resources r = getResources();
            coverWidth = r.getDimensionPixelSize(R.dimen.work_cover_width);
            density = r.getDisplayMetrics().density;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bind(final Series series) {
        clear();

        if (cover == null) {
            cover = (ImageView)findViewById(R.id.cover);
            nameView = (TextView)findViewById(R.id.name);
            subNameView = (TextView)findViewById(R.id.subname);
            descriptionView = (TextView)findViewById(R.id.description);
            separator = findViewById(R.id.separator);
        }

        // Unlike the subview lookups, layout params are fetched again on every bind.
        coverLayoutParams = (LinearLayout.LayoutParams)cover.getLayoutParams();
        descriptionLayoutParams = (LinearLayout.LayoutParams)descriptionView.getLayoutParams();

        cover.setContentDescription(series.fullName);
        bindCover(series);
        nameView.setText(series.name);
        subNameView.setText(series.subName);
        descriptionView.setText(series.description);

        // Description height = cover bottom − subname bottom − description top margin, e.g. 360 −
        // 120 − 16 = 224 px. The listener removes itself, so this runs once per bind; the
        // annotation matches removeOnGlobalLayoutListener's need for API 16.
        descriptionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = cover.getBottom() - subNameView.getBottom() - descriptionLayoutParams.topMargin ;
                descriptionView.setHeight(height);
                descriptionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Has no effect; bind still calls it before rebinding.
     */
    public void clear() {

    }

    /**
     * series must be non-null. Without a cover nothing is loaded and the previous image is cleared;
     * otherwise a 16:9 image is chosen for the double-column width.
     */
    public void bindCover(final Series series) {
        if(series.cover != null) {

            ImageLayoutManager.Layout layout = ImageLayoutManager.getInstance().getLayout(getResources());
            final String url = BestSizeFinder.findBestSize(series.cover,
                    16.0 / 9.0, layout.doubleColumnWidth);
            Picasso.with(getContext()).load(url).into(cover);
        } else {
            // Cancelling stops a pending load for an earlier series from filling the view after it
            // is cleared.
            Picasso.with(getContext()).cancelRequest(cover);
            cover.setImageDrawable(null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example at width 1080 and density 2: the margin is 10, so the cover is (1080 − 20 − 40)
        // / 3 × 2 + 10 = 690 px wide and 690 × 9 / 16 ≈ 388 px high after truncation.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float margin = 5 * density;
        // two of three columns, plus one margin
        float contentWidth = (width - margin * 2 - margin * 2 * 2) / 3 * 2 + margin;
        float height = contentWidth * 9 / 16;
        coverLayoutParams.width = (int)contentWidth;
        coverLayoutParams.height = (int) height;
        cover.setLayoutParams(coverLayoutParams);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * separator comes from the first bind, so bind must have run before this.
     */
    public void setSeparatorVisible(boolean visible) {
        separator.setVisibility(visible ? VISIBLE : GONE);
    }
}
