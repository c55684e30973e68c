/*
 * Keeps its height at 9/16 of the width it is given and reports the result to an optional
 * listener. An OverlayDrawable follows the view's drawable state and is drawn after the image, so
 * pressed or focused states show on top of it.
 */
package com.cyrelor.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyrelor.base.AppResources;

/**
 * An image view that conforms to a 16:9 aspect ratio and notifies
 * when the view's size has been determined.
 */
@SuppressLint("AppCompatCustomView")
public class AspectImageView extends ImageView {

    /** Used to notify when the size is determined. */
    public interface SizeListener {
        void onSizeChanged(AspectImageView v, int width, int height);
    }

    private SizeListener listener = null;
    private final OverlayDrawable overlay = new OverlayDrawable(this,
            getResources().getDrawable(AppResources.DrawableRes.over_state));

    public AspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(SizeListener l) {
        listener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Adding 0.5 before the cast rounds to the nearest pixel: a width of 1080 gives 607.5 +
        // 0.5, which becomes 608.
        int height = (int) (width * (9.0/16.0) + 0.5f); // round off

        setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // The overlay bounds follow the measured size on every pass, so the overlay matches the
        // view at its new size.
        overlay.setBounds(getMeasuredWidth(), getMeasuredHeight());
        if (null != listener) {
            // The listener is called on every measure pass, even when the size did not change.
            listener.onSizeChanged(this, width, height);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        overlay.setDrawableState(getDrawableState());
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        overlay.jumpToState();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        overlay.drawOn(canvas);
    }

}
