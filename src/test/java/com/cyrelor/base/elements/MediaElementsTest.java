/*
 * Downloads work w-0b01 from the test server and exercises its media. The reader opens p1 with a
 * ParallaxView, and a tap turns to p2 with a PanoView. A SoundPlayer applies volume and panning to
 * the MediaPlayer it creates and fades it out and in. A cube panorama that lacks one face still
 * builds. setUp gives every ShadowMediaPlayer data source media info so any file can be prepared,
 * and the create listener lets a test reach the player that SoundPlayer makes.
 */
package com.cyrelor.base.elements;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.View;

import com.cyrelor.base.asset.WorkContentStore;
import com.cyrelor.base.layout.Element;
import com.cyrelor.base.layout.PanoContent;
import com.cyrelor.base.layout.SoundContent;
import com.cyrelor.reader.ReaderActivity;
import com.cyrelor.reader.ReaderTest;
import com.cyrelor.reader.TestSupport;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A motion book's parallax, sound and panorama pages load and turn in the reader (GL draws nothing here). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaElementsTest {
    /**
     * The work id shared by the download, the reader intent and the sound's WorkContentStore
     * lookups.
     */
    private static final String WORK = "w-0b01";

    @Before
    public void setUp() throws Exception {
        ReaderTest.download(TestSupport.startServer(), WORK, "2");
        // Every source gets MediaInfo(100, 0), a 100 ms duration with no preparation delay, so
        // preparation succeeds for whatever file SoundPlayer sets.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Robolectric draws no frames: draw the window for a while, as the display would, so the page's sequence plays. */
    private static void drawFrames(Activity activity, long millis) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The canvas matches the decor's current size; drawing into an offscreen bitmap only
        // drives the views' draw code, which advances the sequence.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Each pass draws once and then runs the looper for 50 ms, so about 20 frames fall within
        // one second.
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
        // A tap at 0.9 turns forward, and the last read page must now be p2.
        ReaderTest.tap(activity, 0.9f);
        assertEquals("p2", ReaderTest.lastPage(WORK));
        assertNotNull(TestSupport.find(activity.getWindow().getDecorView(), PanoView.class));
    }

    /** A page sound plays at its volume and panning, starts again after a fade-out, and fades out when released. */
    @Test
    public void soundKeepsItsLevelAndFades() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SoundContent content = new SoundContent("sound1", new ObjectMapper().readTree("{\"src\":\"s1.wav\",\"volume\":0.5,\"panning\":0.25,\"loops\":-1}"));
        SoundPlayer sound = new SoundPlayer(WORK, content, WorkContentStore.getInstance());
        // Settling for 500 ms lets the player be created and prepared before players.get(0) is
        // read.
        TestSupport.settle(500);
        ShadowMediaPlayer shadow = shadowOf(players.get(0));
        // The expected levels are volume times panning on the left, 0.5 × 0.25 = 0.125, and volume
        // times the remainder on the right, 0.5 × 0.75 = 0.375.
        assertEquals(0.125f, shadow.getLeftVolume(), 0.001f);
        assertEquals(0.375f, shadow.getRightVolume(), 0.001f);

        sound.startPlayback();
        // fadeOut is called straight after start; 1500 ms later the player must be paused, not
        // released, so the next startPlayback can resume it.
        sound.fadeOut();
        TestSupport.settle(1500);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadow.getState());
        sound.startPlayback();
        assertTrue(players.get(0).isPlaying());

        sound.fadeIn();
        TestSupport.settle(1500);
        // release fades out rather than stopping at once: after 1500 ms of fadeIn the level is up
        // again, and 500 ms after release the left level must be below 0.1.
        sound.release();
        TestSupport.settle(500);
        assertTrue("left volume " + shadow.getLeftVolume(), shadow.getLeftVolume() < 0.1f);
    }

    /** On a device with ample memory, a panorama without a front face takes the faces it has. */
    @Test
    public void panoramaWithoutFrontFaceBuilds() throws Exception {
        // A 512m heap size property gives the ample-memory case that this test is about.
        ShadowSystemProperties.override("dalvik.vm.heapsize", "512m");
        Element pano = Element.parseElement("pano", new ObjectMapper().readTree("{\"type\":\"pano-cube\",\"scale\":{\"x\":1,\"y\":1},"
                + "\"src\":{\"right\":\"p2.png\",\"back\":\"p2.png\",\"left\":\"p2.png\",\"up\":\"p2.png\",\"down\":\"p2.png\"}}"), new LinkedList<>());
        // The src object has right, back, left, up and down but no front face, and createElement
        // must still return a PanoView.
        assertTrue(ContainerView.createElement(RuntimeEnvironment.getApplication(), (PanoContent) pano, WorkContentStore.getInstance(), WORK, "p1") instanceof PanoView);
    }
}
