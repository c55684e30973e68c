/*
 * Picasso transformation that blurs a mutable ARGB_8888 copy of the image with RenderScript's
 * intrinsic blur, then redraws that copy onto itself through a lighting filter, recycling the
 * source and returning the copy.
 */
package com.cyrelor.base.core.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

public class BlurDarkenTransformation implements Transformation {
    private final RenderScript renderScript;

    public BlurDarkenTransformation(Context context) {
        // One RenderScript context per instance, reused by every transform call.
        renderScript = RenderScript.create(context);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap blurredBitmap = source.copy(Bitmap.Config.ARGB_8888, true);

        Allocation input = Allocation.createFromBitmap(renderScript, blurredBitmap,
                Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SHARED);
        Allocation output = Allocation.createTyped(renderScript, input.getType());

        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        script.setInput(input);
        // 25 is the largest radius the intrinsic blur accepts.
        script.setRadius(25f);
        script.forEach(output);

        output.copyTo(blurredBitmap);

        Paint darkenPaint = new Paint();
        // Each colour channel c becomes c*0x44/255 + 0x88, so 255 maps to 68+136=204 and 0 to 136;
        // alpha is kept.
        darkenPaint.setColorFilter(new LightingColorFilter(0xFF444444, 0x88888888));
        Canvas darkenCanvas = new Canvas(blurredBitmap);
        darkenCanvas.drawBitmap(blurredBitmap, 0, 0, darkenPaint);

        // Picasso expects the input to be recycled when a different bitmap is returned.
        source.recycle();
        return blurredBitmap;
    }

    @Override
    public String key() {
        return "BlurDarkenTransformation";
    }
}
