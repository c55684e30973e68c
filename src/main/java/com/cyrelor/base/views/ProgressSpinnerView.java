/*
 * Shows a loading spinner, choosing between the system ProgressBar and a frame-animated image from
 * the inflated layout according to the app's wait-spinner setting. init shows one and hides the
 * other, and the frame animation starts when the window gains focus. In the layout editor, nothing
 * is inflated.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.Application;

public class ProgressSpinnerView extends FrameLayout {

    /**
     * Stays true in edit mode, where init returns before reading the setting.
     */
    private Boolean useDefaultSpinner = true;

    public ProgressSpinnerView(Context context) {
        super(context);
        init(context);
    }

    public ProgressSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressSpinnerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        if (isInEditMode())
            return;

        inflate(context, AppResources.LayoutRes.view_progress_spinner, this);
        useDefaultSpinner = Application.properties.getWaitSpinnerUsesSystemDefault();
        ImageView pageSpinner = (ImageView)findViewById(AppResources.IdRes.page_spinner);
        ProgressBar defaultSpinner = (ProgressBar)findViewById(AppResources.IdRes.default_spinner);

        if(useDefaultSpinner) {
            // Each child is null-checked, so a layout that lacks either one still shows the other.
            if(defaultSpinner != null)
                defaultSpinner.setVisibility(View.VISIBLE);
            if(pageSpinner != null)
                pageSpinner.setVisibility(View.GONE);
        } else {
            if(defaultSpinner != null)
                defaultSpinner.setVisibility(View.GONE);
            if(pageSpinner != null)
                pageSpinner.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            if(!useDefaultSpinner && findViewById(AppResources.IdRes.page_spinner) != null) {
                ImageView imageView = (ImageView) findViewById(AppResources.IdRes.page_spinner);
                // The image's drawable must be an AnimationDrawable for this cast to succeed.
                AnimationDrawable spinner = (AnimationDrawable) imageView.getDrawable();
                spinner.setCallback(imageView);
                // setVisible with restart set to true rewinds to the first frame, so the animation
                // plays from the start each time focus returns.
                spinner.setVisible(true, true);
                spinner.start();
            }
        } else {
            if(!useDefaultSpinner && findViewById(AppResources.IdRes.page_spinner) != null) {
                ImageView imageView = (ImageView) findViewById(AppResources.IdRes.page_spinner);
                imageView.setAnimation(null);
            }
        }
    }
}
