package com.cyrelor.base.elements;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cyrelor.reader.ReaderActivity;
import com.cyrelor.reader.ReaderTest;
import com.cyrelor.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** A motion book's parallax, sound and panorama pages load and turn in the reader (GL draws nothing here). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaElementsTest {
    private static final String WORK = "w-0b01";

    @Before
    public void setUp() throws Exception {
        ReaderTest.download(TestSupport.startServer(), WORK, "2");
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Robolectric draws no frames: draw the window for a while, as the display would, so the page's sequence plays. */
    private static void drawFrames(Activity activity, long millis) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            decor.draw(canvas);
            TestSupport.settle(50);
        }
    }

    @Test
    public void parallaxSoundAndPanoPagesLoad() throws Exception {
        Activity activity = ReaderTest.open(ReaderActivity.createIntent(RuntimeEnvironment.getApplication(), WORK, false));
        assertEquals("p1", ReaderTest.lastPage(WORK));
        assertNotNull(TestSupport.find(activity.getWindow().getDecorView(), ParallaxView.class));
        drawFrames(activity, 1000);
        ReaderTest.tap(activity, 0.9f);
        assertEquals("p2", ReaderTest.lastPage(WORK));
        assertNotNull(TestSupport.find(activity.getWindow().getDecorView(), PanoView.class));
    }
}
