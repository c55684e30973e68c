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

/** J12: the series screen's background is the cover, blurred and darkened. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeriesCoverBlurTest {

    @Test
    public void backgroundIsBlurredDarkenedCover() throws Exception {
        String base = TestSupport.startServer();
        SeriesActivity activity = Robolectric.buildActivity(SeriesActivity.class,
                SeriesActivity.createIntent(RuntimeEnvironment.getApplication(), "s-harbour")).setup().get();
        ImageView cover = activity.findViewById(R.id.cover);
        long end = System.currentTimeMillis() + 8000;
        while (!(cover.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end) TestSupport.settle(200);
        assertNotNull(cover.getDrawable());
        Bitmap shown = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        Bitmap source;
        try (InputStream in = new URL(base + "images/blue-landscape.png").openStream()) {
            source = BitmapFactory.decodeStream(in);
        }
        assertEquals(source.getWidth(), shown.getWidth());
        int x = shown.getWidth() / 2, y = shown.getHeight() / 2;
        // The placeholder cover is one solid colour, which a blur keeps, so what shows is the cover's
        // colour through BlurDarkenTransformation's filter: each channel c becomes c * 0x44 / 255 + 0x88.
        for (int shift = 0; shift <= 16; shift += 8) {
            int c = (source.getPixel(x, y) >> shift) & 0xFF;
            assertEquals(c * 0x44 / 255 + 0x88, (shown.getPixel(x, y) >> shift) & 0xFF, 2);
        }
    }
}
