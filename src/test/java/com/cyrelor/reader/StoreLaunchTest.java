/*
 * Launches MainActivity against the local content server and checks that the visible text of its
 * window includes the root collection's section titles and a series from them.
 */
package com.cyrelor.reader;

import android.app.Activity;

import com.cyrelor.reader.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** The launcher activity opens the store's home with the root collection's sections. */
@RunWith(RobolectricTestRunner.class)
public class StoreLaunchTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void launchShowsRootCollectionSections() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The 3000 ms settle lets the root collection arrive; texts then reads every visible
        // string in the window, so both section titles and the series title must be on screen.
        TestSupport.settle(3000);
        List<String> texts = TestSupport.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Featured"));
        assertTrue(texts.toString(), texts.contains("New Releases"));
        assertTrue(texts.toString(), texts.contains("Star Harbour"));
    }
}
