/*
 * Checks the bundled intro under Robolectric, with TestSupport's content server started before
 * each test. The first test follows the real launch path. MainActivity, run with no intro seen,
 * records a start of IntroActivity. That recorded intent then builds the intro, which must set
 * seen_intro, show an image and finish on Skip. The second test builds the intro directly and
 * pages it by tapping the screen's edges. It then checks that every click on the share flag, not
 * just the first, starts a chooser that wraps an ACTION_SEND intent.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.cyrelor.reader.activities.MainActivity;
import com.tsunamituna.reader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first launch opens the bundled intro; it marks itself seen and Skip closes it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntroTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void firstLaunchShowsIntroAndSkipCloses() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedActivity pops the intent that MainActivity recorded during setup, so the
        // intro's launch is seen without the intro running.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intent.getComponent().getClassName());

        Activity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        // The intro loads its pages asynchronously. The preference and image checks only hold
        // after this wait.
        TestSupport.settle(2500);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(intro).getBoolean("seen_intro", false));
        assertNotNull(TestSupport.find(intro.getWindow().getDecorView(), com.cyrelor.base.elements.ImageView.class));
        intro.findViewById(R.id.skip).performClick();
        TestSupport.settle(100);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void shareFlagSendsTheIntroEachTime() throws Exception {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        TestSupport.settle(2500);
        // The flag comes with the fourth page load: p1, p2, p1, p2.
        for (float x : new float[]{0.9f, 0.1f, 0.9f}) {
            View root = intro.getWindow().getDecorView();
            long t = SystemClock.uptimeMillis();
            // Taps at 90%, then 10%, then 90% of the width, halfway down. With the initial load
            // this gives the four page loads the comment above counts.
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, root.getWidth() * x, root.getHeight() / 2f, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, root.getWidth() * x, root.getHeight() / 2f, 0));
            // Each page load needs time before the next tap lands on the new page.
            TestSupport.settle(1500);
        }
        // The second round shows that the share flag keeps working after the first chooser has
        // been popped.
        for (int i = 0; i < 2; i++) {
            intro.findViewById(R.id.share_flag).performClick();
            Intent chooser = shadowOf(intro).getNextStartedActivity();
            // The chooser carries the real share intent in EXTRA_INTENT, so its action and type
            // are read from there.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertNotNull(send.getType());
        }
    }
}
