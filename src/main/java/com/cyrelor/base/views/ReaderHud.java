/*
 * Overlay layout that switches three child views (hint, progress and spinner) between a
 * right-anchored and a left-anchored arrangement. The constructors start in left-to-right mode. On
 * its first call, setRightToLeft captures each child's inflated padding and margins. Every later
 * call derives both arrangements from those captured values, so toggling back and forth never
 * compounds changes.
 */
package com.cyrelor.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.cyrelor.base.R;

public class ReaderHud extends FrameLayout {

    /**
     * Null until the first setRightToLeft call. It also marks that the original paddings and
     * margins below have been captured.
     */
    private View hintView = null;

    private FrameLayout.LayoutParams hintLayoutParams;

    /**
     * Paddings and margins as inflated from the layout. This left-to-right baseline is read by
     * both branches of setRightToLeft.
     */
    private int hintPaddingLeft;
    private int hintPaddingTop;
    private int hintPaddingRight;
    private int hintPaddingBottom;
    private int hintRightMargin;

    private View progressView;

    private FrameLayout.LayoutParams progressLayoutParams;

    private int progressPaddingLeft;
    private int progressPaddingTop;
    private int progressPaddingRight;
    private int progressPaddingBottom;
    private int progressLeftMargin;
    private int progressRightMargin;

    private View spinnerView;

    private int spinnerRightMargin;

    private FrameLayout.LayoutParams spinnerLayoutParams;

    /**
     * Written by the constructors and by setRightToLeft; nothing in this class reads it back.
     */
    private boolean rightToLeft;

    public ReaderHud(Context context) {
        super(context);
        resetRightToLeft();
    }

    public ReaderHud(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetRightToLeft();
    }

    public ReaderHud(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        resetRightToLeft();
    }

    private void resetRightToLeft() {
        this.rightToLeft = false;
    }

    /**
     * The children with ids hint, progress and spinner must already be inflated inside this layout
     * with FrameLayout params. Otherwise the first call fails on the lookup or the cast.
     */
    @SuppressLint("RtlHardcoded")
    public void setRightToLeft(boolean rightToLeft) {
        // Capture happens only once. The stored values stay the left-to-right originals even after
        // mirroring has changed the live params.
        if (this.hintView == null) {
            this.hintView = findViewById(R.id.hint);
            this.hintLayoutParams = (FrameLayout.LayoutParams) this.hintView.getLayoutParams();
            this.hintPaddingLeft = this.hintView.getPaddingLeft();
            this.hintPaddingTop = this.hintView.getPaddingTop();
            this.hintPaddingRight = this.hintView.getPaddingRight();
            this.hintPaddingBottom = this.hintView.getPaddingBottom();
            this.hintRightMargin = this.hintLayoutParams.rightMargin;

            this.progressView = findViewById(R.id.progress);
            this.progressLayoutParams = (FrameLayout.LayoutParams) this.progressView.getLayoutParams();
            this.progressPaddingLeft = this.progressView.getPaddingLeft();
            this.progressPaddingTop = this.progressView.getPaddingTop();
            this.progressPaddingRight = this.progressView.getPaddingRight();
            this.progressPaddingBottom = this.progressView.getPaddingBottom();
            this.progressLeftMargin = this.progressLayoutParams.leftMargin;
            this.progressRightMargin = this.progressLayoutParams.rightMargin;

            this.spinnerView = findViewById(R.id.spinner);
            this.spinnerLayoutParams = (FrameLayout.LayoutParams) this.spinnerView.getLayoutParams();
            this.spinnerRightMargin = this.spinnerLayoutParams.rightMargin;
        }

        // Mirroring swaps left and right. For example, hint padding left 8 and right 24 becomes
        // left 24 and right 8, and the hint's right margin moves to its left side.
        if (rightToLeft) {
            this.hintView.setBackgroundResource(R.drawable.tap_here_background_rot180);
            this.hintLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            this.hintLayoutParams.leftMargin = this.hintRightMargin;
            this.hintLayoutParams.rightMargin = 0;
            this.hintView.setPadding(
                    this.hintPaddingRight, this.hintPaddingTop, this.hintPaddingLeft, this.hintPaddingBottom);

            // The progress view is rotated by 180 degrees rather than redrawn, so it runs the
            // other way, and its two margins trade places.
            this.progressView.setRotation(180.0f);
            this.progressLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            this.progressLayoutParams.rightMargin = this.progressLeftMargin;
            this.progressLayoutParams.leftMargin = this.progressRightMargin;
            this.progressView.setPadding(
                    this.progressPaddingRight, this.progressPaddingTop, this.progressPaddingLeft, this.progressPaddingBottom);

            this.spinnerLayoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            this.spinnerLayoutParams.leftMargin = this.spinnerRightMargin;
        } else {
            // Restores the captured values and clears the left margin that the mirrored branch
            // gave the hint.
            this.hintView.setBackgroundResource(R.drawable.tap_here_background);
            this.hintLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            this.hintView.setPadding(
                    this.hintPaddingLeft, this.hintPaddingTop, this.hintPaddingRight, this.hintPaddingBottom);
            this.hintLayoutParams.rightMargin = this.hintRightMargin;
            this.hintLayoutParams.leftMargin = 0;

            this.progressView.setRotation(0.0f);
            this.progressLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            this.progressLayoutParams.leftMargin = this.progressLeftMargin;
            this.progressLayoutParams.rightMargin = this.progressRightMargin;
            this.progressView.setPadding(
                    this.progressPaddingLeft, this.progressPaddingTop, this.progressPaddingRight, this.progressPaddingBottom);

            this.spinnerLayoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            this.spinnerLayoutParams.rightMargin = this.spinnerRightMargin;
        }

        // The params objects were edited in place. Passing them back through setLayoutParams makes
        // each child request a new layout.
        this.hintView.setLayoutParams(this.hintLayoutParams);
        this.progressView.setLayoutParams(this.progressLayoutParams);
        this.spinnerView.setLayoutParams(this.spinnerLayoutParams);

        this.rightToLeft = rightToLeft;
    }
}
