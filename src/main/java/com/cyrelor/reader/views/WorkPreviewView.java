/*
 * Shows a work's preview images in a horizontal image viewer. bind clears the old images, looks up
 * the viewer and separator on the first call only, then passes in the new previews and the click
 * listener. Before that first bind, clear and setSeparatorVisible do nothing.
 */
package com.cyrelor.reader.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.HorizontalImageViewer;
import com.tsunamituna.reader.R;

/**
 * A preview view for a Work
 */
public class WorkPreviewView extends LinearLayout {

    // resources
    private static float density = -1.0f;

    // sub views
    private HorizontalImageViewer imageViewer;
    private View separator;

    /**
     * Loads the display density into the shared static field only on first construction, while the
     * field still holds -1.
     */
    public WorkPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (density == -1.0f) {
            final Resources r = getResources();
            density = r.getDisplayMetrics().density;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bind(final Work work, HorizontalImageViewer.ImageClickListener imageClicklistener) {
        // Clearing first drops the images left from an earlier bind when the view is reused.
        clear();

        if (imageViewer == null) {
            imageViewer = (HorizontalImageViewer)findViewById(R.id.image_viewer);
            separator = findViewById(R.id.separator);
        }

        imageViewer.setImages(work.getPreviewImagesAsImageMapList(), 3, imageClicklistener);
    }

    public void clear() {
        if (imageViewer != null) {
            imageViewer.clearCovers();
        }
    }

    public void setSeparatorVisible(boolean visible) {
        if (separator != null) {
            separator.setVisibility(visible ? VISIBLE : GONE);
        }
    }
}
