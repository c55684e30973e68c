/*
 * Shows a frames-per-second count by counting its own draws. Invalidating at the end of every draw
 * keeps it redrawing continuously.
 */
package com.cyrelor.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

@SuppressLint("AppCompatCustomView")
public class FpsView extends android.widget.TextView {
    private long lastTime = System.currentTimeMillis();

    private int frameCount = 0;

    public FpsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setText("...");
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long thisTime = System.currentTimeMillis();
        // The label updates once more than 1000 ms have passed and shows the frames drawn since
        // the last update.
        if (thisTime-1000>lastTime) {
            this.setText(frameCount + " fps");
            lastTime = thisTime;
            frameCount = 0;
        }

        frameCount++;
        invalidate();
    }
}
