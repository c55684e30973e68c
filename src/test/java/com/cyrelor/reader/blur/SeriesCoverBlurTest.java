/*
 * Opens SeriesActivity for one series with native graphics, waits for its cover to become a
 * bitmap, and compares it with the source PNG fetched from the test server. A corner pixel must
 * match the darkened source per channel. The centre must lie between darkened blue and darkened
 * white, which only a blur gives.
 */
package com.cyrelor.reader.blur;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.cyrelor.reader.SeriesActivity;
import com.cyrelor.reader.TestSupport;
import com.tsunamituna.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The series screen's background is the cover, blurred and darkened. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeriesCoverBlurTest {

    @Test
    public void backgroundIsBlurredDarkenedCover() throws Exception {
        // startServer returns the base URL, which is used to fetch the source image for
        // comparison.
        String base = TestSupport.startServer();
        SeriesActivity activity = Robolectric.buildActivity(SeriesActivity.class,
                SeriesActivity.createIntent(RuntimeEnvironment.getApplication(), "s-harbour")).setup().get();
        ImageView cover = activity.findViewById(R.id.cover);
        // Settles in 200 ms steps for up to 8 s, until the drawable is a BitmapDrawable.
        long end = System.currentTimeMillis() + 8000;
        while (!(cover.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end) TestSupport.settle(200);
        assertNotNull(cover.getDrawable());
        Bitmap shown = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        Bitmap source;
        try (InputStream in = new URL(base + "images/blue-landscape.png").openStream()) {
            source = BitmapFactory.decodeStream(in);
        }
        assertEquals(source.getWidth(), shown.getWidth());
        // The cover is blue with a white square in its middle. Through BlurDarkenTransformation each
        // channel c becomes c * 0x44 / 255 + 0x88: far from the square the blue stays, darkened;
        // the blur spreads the square, so its middle is neither darkened white nor darkened blue.
        for (int shift = 0; shift <= 16; shift += 8) {
            // Shifts 0, 8 and 16 check blue, green and red within 2 for rounding; alpha is not
            // compared.
            assertEquals((darkened(source.getPixel(0, 0)) >> shift) & 0xFF, (shown.getPixel(0, 0) >> shift) & 0xFF, 2);
        }
        int middle = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // Worked for red: white 255 gives 255 * 0x44 / 255 + 0x88 = 0xCC.
        int white = darkened(0xFFFFFF) >> 16 & 0xFF, blue = darkened(source.getPixel(0, 0)) >> 16 & 0xFF;
        // The 8-point margins need a true mix, not a value within rounding of either end.
        assertTrue(Integer.toHexString(middle), (middle >> 16 & 0xFF) > blue + 8 && (middle >> 16 & 0xFF) < white - 8);
    }

    private static int darkened(int color) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            // Only shifts 0 to 16 are filled, so alpha stays 0; callers mask each byte before
            // comparing.
            result |= (((color >> shift) & 0xFF) * 0x44 / 255 + 0x88) << shift;
        }
        return result;
    }
}
