/*
 * Lays out a horizontally scrolling row of CoverViews, one per image map, inside a
 * HorizontalScrollView holding a horizontal LinearLayout. setImages rebuilds the row. Each map's
 * first key is read as "WIDTHxHEIGHT" to get an aspect ratio, and each cover's position is stored
 * in its tag so that clicks can report it. onMeasure sizes the covers by column count and gives
 * landscape images two columns' width. The coverViews and aspectRatios lists stay index-aligned
 * with those tags.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.net.models.ImageMapList;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HorizontalImageViewer extends FrameLayout {

    public interface ImageClickListener {
        void onImageClick(int relativePosition);
    }
    private HorizontalScrollView scrollView;
    private LinearLayout container;
    /**
     * Shared by all instances and set from the display metrics of the first one; -1 means it has
     * not been read yet.
     */
    private static float density = -1;
    private List<CoverView> coverViews = new ArrayList<>();

    private List<Float> aspectRatios = new ArrayList<>();

    // Display columns
    private int columns = 1;

    public HorizontalImageViewer(Context context, AttributeSet attr) {
        super(context, attr);

        if(density == -1)
            density = getResources().getDisplayMetrics().density;

        // Add a horizontal scroll view
        scrollView = new HorizontalScrollView(context, attr);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        container = new LinearLayout(context, attr);
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        container.setOrientation(LinearLayout.HORIZONTAL);

        scrollView.addView(container);
        addView(scrollView);
    }

    /**
     * Set the images to display on screen
     * @param imageMapList Contains the image data to load into the cover views
     * @param columns Number of columns to lay out the images in
     */
    public void setImages(ImageMapList imageMapList, int columns, final ImageClickListener listener) {
        // Clearing first means a null or empty list leaves an empty row rather than the old
        // images.
        clearCovers();
        this.columns = columns;
        if(imageMapList == null || imageMapList.images == null || imageMapList.images.isEmpty())
            return;

        // Get the Picasso instance for this cycle
        Picasso picasso = Picasso.with(getContext());

        int coverHeight = (int) getResources().getDimension(AppResources.DimenRes.work_cover_height);
        int margin = (int) (density * 5);

        int index = 0;

        for(Map<String,String> imageMap : imageMapList.images) {
            float aspectRatio = parseAspectRatio(firstKey(imageMap));
            CoverView coverView = (CoverView) inflate(getContext(), AppResources.LayoutRes.view_cover, null);
            // The width follows the ratio at the fixed cover height: a 300 px height and a
            // "1600x900" key give 300 × 1.777 = 533 px.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( (int) (coverHeight * aspectRatio), coverHeight);
            if(columns > 1)
                lp.setMargins(margin, margin, margin, margin);
            coverView.setLayoutParams(lp);
            coverView.setPadding(1, 1, 1, 1);
            coverView.setBackgroundResource(AppResources.DrawableRes.image_border);

            // Keep track of this cover view's index
            coverView.setTag(index);

            // Set up click listener
            coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        int index = (int) v.getTag();
                        // Forward to listener
                        listener.onImageClick(index);
                    }
                }
            });

            String contentDescription = getResources().getString(AppResources.StringRes.preview_image_view_description, ++index);
            // A null name and subname leave the cover's text unchanged, and its text area is
            // hidden next.
            coverView.setData(imageMap, null, null, picasso);
            coverView.setTextAreaVisible(false);
            coverView.setContentDescription(contentDescription);

            // If there is only one column, make it fit center so that we can view the image on its entirety
            if(columns == 1)
                coverView.setCoverScaleType(ImageView.ScaleType.FIT_CENTER);

            container.addView(coverView);

            coverViews.add(coverView);

            aspectRatios.add(aspectRatio);
        }
    }

    /**
     * Scrolls the row so the image at index starts at its left edge. An index past the end leaves
     * the row where it is.
     */
    public void scrollToImage(int index) {
        // getLeft gives a useful position only after the row has been laid out.
        if (index < coverViews.size())
            scrollView.scrollTo(coverViews.get(index).getLeft(), 0);
    }

    /**
     * Remove all cover views from the container, with their tracked views and ratios
     */
    public void clearCovers() {
        if(container == null)
            return;
        container.removeAllViews();
        coverViews.clear();
        aspectRatios.clear();
    }

    private String firstKey(Map<String, String> imageMap) {
        if(imageMap == null) return null;
        Iterator<String> iterator = imageMap.keySet().iterator();
        if(iterator.hasNext()) return iterator.next();
        return null;
    }

    /**
     * Parses a key like "1600x900" into width over height, 1.777 in this case. A null key, such as
     * from a map with no keys, gives 0.
     */
    private float parseAspectRatio(String sizeString) {
        if(sizeString == null)
            return 0.0f;

        String[] wxh = sizeString.split("x");

        float width = Float.parseFloat(wxh[0]);
        float height = Float.parseFloat(wxh[1]);

        return width/height;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Colors the inner row instead of this frame.
        container.setBackgroundColor(color);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float padding = 5 * density;

        if(columns > 1) {
            // Subtracts one padding on each side of every column. A width of 1080 with padding 15
            // and 3 columns leaves 1080 - 30 - 60 = 990, so each column is 330 wide.
            float space = width - padding * 2.0f - ((columns - 1) * padding * 2.0f);
            float maxCoverWidth = space/columns;

            if(coverViews != null && !coverViews.isEmpty()) {
                for(CoverView view : coverViews) {
                    int index = (int) view.getTag();
                    float ratio = aspectRatios.get(index);

                    float cw, ch;

                    if(ratio > 1) {
                        // A landscape image spans two columns plus the gap between them: 2 × 330 +
                        // 15 = 675 wide, and 675 / 1.777 = 379 tall for a 16:9 image.
                        cw = (maxCoverWidth * 2f) + padding;
                        ch = cw/ratio;
                    } else {
                        cw = maxCoverWidth;
                        // A square or portrait image fills one column, and its height grows as the
                        // ratio falls: a ratio of 0.75 gives 330 × 440.
                        ch = cw/ratio;
                    }

                    view.measure(
                            MeasureSpec.makeMeasureSpec((int) cw, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) ch, MeasureSpec.EXACTLY));
                }
            }
        } else {
            if(coverViews != null && !coverViews.isEmpty()) {
                // With one column, each cover is measured with this view's own specs.
                for(CoverView view : coverViews)
                    view.measure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
