/*
 * A progress bar built from three child bars, of which setState leaves one visible, while
 * dispatchDraw clips the children to the filled fraction of the width. setProgress maps a fraction
 * and a fast flag to NORMAL, FAST or COMPLETE. startLoading shows the faded normal bar at full
 * width. The background must be a TransitionDrawable, which startTransition and resetTransition
 * animate.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.cyrelor.base.AppResources;

public class ProgressIndicator extends FrameLayout {

    private enum ProgressState {
        NORMAL, FAST, COMPLETE, LOADING
    }

    private TransitionDrawable transition;
    /**
     * The fraction of the width to draw; 1 or more draws the bars unclipped.
     */
    private float progress = 1;
    private ProgressState state = ProgressState.NORMAL;
    private View normalBar;
    private View fastBar;
    private View completeBar;
    private int barWidth;
    private int barHeight;

    public ProgressIndicator(Context context, AttributeSet attr) {
        super(context, attr);

        // The cast runs at construction, so any other background type fails here.
        transition = (TransitionDrawable) getBackground();
    }

    public void startTransition() {
        transition.startTransition(50);
    }

    public void resetTransition() {
        transition.resetTransition();
    }

    public void startLoading() {
        progress = 1;
        setState(ProgressState.LOADING);
    }

    public void setProgress(float progress, boolean isFast) {
        this.progress = progress;
        // For example, 0.4 with isFast gives FAST, and 1.0 gives COMPLETE whatever the flag.
        if (progress >= 1f) {
            setState(ProgressState.COMPLETE);
        }
        else {
            if (isFast) {
                setState(ProgressState.FAST);
            }
            else {
                setState(ProgressState.NORMAL);
            }
        }
    }

    /** Sets the state and shows the bar matching it. */
    public void setState(ProgressState state) {
        ProgressState oldState = this.state;
        this.state = state;
        // Invalidating before the early return makes progress changes redraw even when the state
        // stays the same.
        invalidate();
        if (oldState == state) {
            return;
        }
        // The bars are looked up on the first real state change. The starting state is NORMAL, so
        // an initial setState(NORMAL) returns early and keeps the layout's own visibility.
        if (normalBar == null) {
            normalBar = findViewById(AppResources.IdRes.progress_normal);
            fastBar = findViewById(AppResources.IdRes.progress_fast);
            completeBar = findViewById(AppResources.IdRes.progress_complete);
        }
        // must be overridden for loading
        normalBar.setAlpha(1f);
        switch (state) {
            case LOADING: {
                normalBar.setAlpha(0.8f);
                // fallthrough
            }
            case NORMAL: {
                normalBar.setVisibility(VISIBLE);
                fastBar.setVisibility(GONE);
                completeBar.setVisibility(GONE);
                break;
            }
            case FAST: {
                normalBar.setVisibility(GONE);
                fastBar.setVisibility(VISIBLE);
                completeBar.setVisibility(GONE);
                break;
            }
            case COMPLETE: {
                normalBar.setVisibility(GONE);
                fastBar.setVisibility(GONE);
                completeBar.setVisibility(VISIBLE);
                break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        barWidth = getMeasuredWidth();
        barHeight = getMeasuredHeight();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (progress < 1f) {
            // draw only up to the width matching the progress
            canvas.clipRect(0, 0, barWidth*progress, barHeight);
        }
        super.dispatchDraw(canvas);
    }
}
