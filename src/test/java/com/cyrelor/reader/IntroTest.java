package com.cyrelor.reader;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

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
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intent.getComponent().getClassName());

        Activity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        TestSupport.settle(2500);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(intro).getBoolean("seen_intro", false));
        assertNotNull(TestSupport.find(intro.getWindow().getDecorView(), com.cyrelor.base.elements.ImageView.class));
        intro.findViewById(R.id.skip).performClick();
        TestSupport.settle(100);
        assertTrue(intro.isFinishing());
    }
}
