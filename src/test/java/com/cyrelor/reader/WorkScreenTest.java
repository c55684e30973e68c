/*
 * Opens WorkActivity for a work id with its own newIntent, then checks what the page shows once
 * the test server has answered. It also checks which screen and extras each tap starts: the
 * preview viewer, the series and the first related series. open() waits a fixed 3 s after setup,
 * so every check assumes loading has ended by then.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.base.net.models.ImageMapList;

import com.cyrelor.base.views.HorizontalImageViewer;
import com.cyrelor.reader.views.WorkRelatedView;
import com.cyrelor.reader.views.WorkSeriesView;
import com.tsunamituna.reader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The work page from its intent, with data from the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WorkScreenTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    private Activity open(String id) throws Exception {
        Intent intent = WorkActivity.newIntent(RuntimeEnvironment.getApplication(), id);
        Activity activity = Robolectric.buildActivity(WorkActivity.class, intent).setup().get();
        TestSupport.settle(3000);
        return activity;
    }

    @Test
    public void workShowsHeaderDescriptionPreviewsSeriesAndRelated() throws Exception {
        Activity activity = open("w-0a01");
        View root = activity.getWindow().getDecorView();
        // The collected texts are also each check's failure message.
        List<String> texts = TestSupport.texts(root);
        assertTrue(texts.toString(), texts.contains("Star Harbour #1"));
        assertTrue(texts.toString(), texts.contains("The first ferry leaves at dusk."));
        assertTrue(texts.toString(), texts.contains("Tide Clocks"));

        // The preview cells sit two levels inside HorizontalImageViewer: its first child, then
        // that child's first child, which holds one view per image.
        ViewGroup previews = (ViewGroup) ((ViewGroup) TestSupport.find(root, HorizontalImageViewer.class).getChildAt(0)).getChildAt(0);
        assertEquals(3, previews.getChildCount());
        previews.getChildAt(1).performClick();
        // getNextStartedActivity hands out started intents in order, so each one is read right
        // after its tap.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(3, ((ImageMapList) viewer.getParcelableExtra("imageMapList")).images.size());
        // getIntExtra falls back to 0, so a missing position fails just as a wrong one does; 1
        // matches the second preview tapped above.
        assertEquals("opens at the tapped image", 1, viewer.getIntExtra("position", 0));

        TestSupport.find(root, WorkSeriesView.class).performClick();
        Intent series = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), series.getComponent().getClassName());
        assertEquals("s-harbour", series.getStringExtra("id"));

        ((ViewGroup) TestSupport.find(root, WorkRelatedView.class).findViewById(R.id.contents)).getChildAt(0).performClick();
        // The first related item also opens SeriesActivity, but for s-tides rather than the work's
        // own s-harbour.
        Intent related = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), related.getComponent().getClassName());
        assertEquals("s-tides", related.getStringExtra("id"));
    }

    @Test
    public void unknownWorkShowsErrorView() throws Exception {
        Activity activity = open("w-missing");
        // Checking both views fails a page that shows the error while the loading view is still
        // up.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    }
}
