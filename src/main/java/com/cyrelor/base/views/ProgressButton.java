/*
 * An abstract button with white text that shades the unfinished part of its width with a mask
 * rectangle, drawn before the text.
 */
package com.cyrelor.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.cyrelor.base.AppResources;

/**
 * A button that shows progress in the background
 */
@SuppressLint("AppCompatCustomView")
public abstract class ProgressButton extends Button {

    /**
     * One paint shared by all instances, created with the mask color by the first button
     * constructed.
     */
    private static Paint overlayPaint;

    private float progress = 1;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        if (overlayPaint == null) {
            overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            overlayPaint.setColor(getResources().getColor(AppResources.ColorRes.progress_button_mask));
        }
    }

    public void setProgress(float progress) {
        // Takes effect on the next draw, because the view is not invalidated here.
        this.progress = progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progress < 1) {
            float width = getWidth();
            // The mask runs from the progress point to the right edge: a width of 200 at progress
            // 0.25 masks 50 to 200.
            canvas.drawRect(width*progress, 0, width, getHeight(), overlayPaint);
        }
        super.onDraw(canvas);
    }

}
