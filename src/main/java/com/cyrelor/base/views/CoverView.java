/*
 * Shows a cover image with an optional name and subname, loading the image with Picasso once the
 * view knows its size. setData finds the child views on its first call and stores the image map
 * and the Picasso instance. onMeasure then stretches the layout params to the available space and
 * loads the URL that best fits the measured width. Until setData has run, measuring uses
 * FrameLayout's default.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.core.util.BestSizeFinder;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class CoverView extends FrameLayout {
    /** The image view that displays the cover */
    private ImageView coverImage;
    private LinearLayout textArea;
    private TextView nameView;
    private TextView subnameView;
    private Map<String,String> imageMap;
    private Picasso picasso;
    private LinearLayout.LayoutParams layoutParams;

    public CoverView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public void setData(Map<String,String> imageMap, String name, String subname, Picasso picasso) {
        // The child lookup and the layout-params cast run only once. The cast needs LinearLayout
        // params, so the view is expected to sit inside a LinearLayout.
        if (coverImage == null) {
            coverImage = (ImageView) findViewById(AppResources.IdRes.cover_image_view);
            textArea = (LinearLayout) findViewById(AppResources.IdRes.text_area);
            nameView = (TextView) findViewById(AppResources.IdRes.cover_name);
            subnameView = (TextView) findViewById(AppResources.IdRes.cover_subname);
            layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        }

        this.picasso = picasso;

        // A null map keeps the previously set one.
        if (imageMap != null)
            this.imageMap = imageMap;

        if (name != null && !name.isEmpty()) {
            nameView.setText(name);
            // An empty or missing subname repeats the name. With no name, neither text is changed.
            subnameView.setText((subname == null || subname.isEmpty()) ? name : subname);
        }
    }

    public void setCoverScaleType(ImageView.ScaleType scaleType) {
        if(coverImage != null)
            coverImage.setScaleType(scaleType);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(layoutParams == null)
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        else {
            // Get the full available space available
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // Match the layout params to the available size
            layoutParams.width = width;
            // Writing the spec sizes into the params makes the cover fill whatever space the
            // parent offers before the second measure.
            layoutParams.height = height;
            setLayoutParams(layoutParams);

            // Do the measure again
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);

            // Load pictures if there is any
            if(imageMap != null && picasso != null) {
                // Get the ideal url for this given size
                String url = BestSizeFinder.findBestSize(imageMap, 0.75f, width);
                if(url != null && coverImage != null)
                    picasso.load(url).into(coverImage);
                else
                    Log.e("CoverView","url or cover is null ");
            }
        }
    }

    public void setTextAreaVisible(boolean visible) {
        if(textArea != null)
            textArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setContentDescription(String contentDescription) {
        // Sets the description on the image only, and needs setData to have found the image view
        // first.
        coverImage.setContentDescription(contentDescription);
    }

    public void setSubnameVisible(boolean visible) {
        if(subnameView != null)
        subnameView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
