/*
 * Draws a striped overlay in its container's shape. The container's rendered pixels are combined
 * with a repeating strip of the highlight color, and the result is limited by a scaled mask
 * drawable shifted sideways by maskX. The container's ObjectAnimator moves maskX through setMaskX,
 * and each change invalidates. The content and mask bitmaps are built lazily and dropped when the
 * size changes. The whole view renders in a software layer.
 */
package com.cyrelor.base.elements;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.View;

import com.cyrelor.base.AppResources;

@SuppressLint("ViewConstructor")
public class HighlightView extends View {
    /**
     * The container compares this to decide whether to replace the view. The strip is built from
     * it once, in the constructor.
     */
    public int color;

    private ContainerView container;

    private RectF boundsF;
    private Rect bounds;
    private Paint maskPaint;
    private Bitmap contentBitmap;
    private Bitmap maskBitmap;
    private Bitmap gradientBitmap;
    /**
     * Horizontal offset of the mask in pixels.
     */
    private float maskX = 0;
    /**
     * createMask leaves its gradient shader on this paint, and onDraw later reuses the paint to
     * draw the mask bitmap.
     */
    private final Paint drawPaint = new Paint();
    private final Paint xferPaint = new Paint();


    public HighlightView(ContainerView container, int color) {
        super(container.getContext());
        this.container = container;
        this.color = color;

        // set up the paint used to composite the highlight layer.
        xferPaint.setFilterBitmap(false);
        // On restore, DST_IN keeps what is already on the canvas only where the layer has alpha;
        // the opaque color applies the layer fully.
        xferPaint.setColor(0xFF00FF00);
        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // Must follow the color assignment, since the strip is painted with it.
        gradientBitmap = createGradientStrip();

        // render this view in a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        // These rects are also used by createMask, which runs from onDraw after this has set them.
        bounds = new Rect(0, 0, w, h);
        boundsF = new RectF(0.f, 0.f, w, h);
        contentBitmap = null;
        maskBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Bitmaps are built on the first draw after a size change.
        if (null == contentBitmap || null == maskBitmap) {
            final int width = getWidth();
            final int height = getHeight();

            contentBitmap = container.createAlphaBitmap(width, height);
            maskBitmap = createMask(width, height);

            if (contentBitmap != null) {
                final BitmapShader bitmapShader = new BitmapShader(contentBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                // The 20×1 strip repeats in both directions, giving vertical stripes: 10 px clear,
                // then 10 px of color.
                final BitmapShader maskShader = new BitmapShader(gradientBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                // DST_IN keeps the stripes only where the container's rendering has alpha, so the
                // stripes follow its shape.
                final ComposeShader composeShader = new ComposeShader(maskShader, bitmapShader, PorterDuff.Mode.DST_IN);
                maskPaint = new Paint();
                maskPaint.setColor(0xFF0000FF);
                maskPaint.setStyle(Paint.Style.FILL);
                maskPaint.setShader(composeShader);
            }
        }

        // Without a content bitmap there is no striped fill to draw yet.
        if (null != maskPaint)
            canvas.drawRect(boundsF, maskPaint);
        // The mask is drawn into this layer, shifted by maskX; the restore then trims the stripes
        // to the mask.
        canvas.saveLayer(boundsF, xferPaint);
        canvas.translate(maskX, 0.f);
        if (null != maskBitmap)
            canvas.drawBitmap(maskBitmap, bounds, bounds, drawPaint);
        canvas.restore();
    }

    /**
     * Left half clear and right half in the highlight color.
     */
    private Bitmap createGradientStrip() {

        final int stripWidth = 20;
        final Bitmap bitmap = Bitmap.createBitmap(stripWidth, 1, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint drawPaint = new Paint();

        drawPaint.setColor(color);
        canvas.drawRect(stripWidth/2, 0.f, stripWidth, 1.f, drawPaint);

        return bitmap;
    }

    /**
     * Fills the canvas with the strip, clamped so that past 20 px the last colored pixel stretches
     * to the right edge, then draws the scaled drawable over it. If memory runs out, the error is
     * logged and whatever result holds is returned. It is null when the first allocation failed,
     * and onDraw then tries again on its next pass.
     */
    private Bitmap createMask(int w, int h) {
        Bitmap result = null;

        try  {
            result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            final Canvas maskCanvas = new Canvas(result);

            // Decoded again each time the mask is rebuilt.
            Bitmap highlightMask = BitmapFactory.decodeResource(this.getContext().getResources(), AppResources.DrawableRes.highlight_mask_update);
            highlightMask = Bitmap.createScaledBitmap(highlightMask, w, h, false);

            final BitmapShader gradientShader = new BitmapShader(gradientBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            drawPaint.setShader(gradientShader);

            maskCanvas.drawPaint(drawPaint);
            maskCanvas.drawBitmap(highlightMask, bounds, bounds, drawPaint);

        } catch (OutOfMemoryError e) {
            Log.e("HighlightView", "Out of memory error while trying to allocate highlight view mask.");
        }

        return result;
    }

    @Keep
    public void setMaskX(float maskX) {
        this.maskX = maskX;
        invalidate();
    }
}
