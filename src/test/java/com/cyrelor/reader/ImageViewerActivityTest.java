/*
 * ImageViewerActivity builds a HorizontalImageViewer from the ImageMapList in its intent and adds
 * one cover per image. With a position extra, it opens scrolled to that image. Without the image
 * extra, no viewer is created. The tests find the viewer in the window's views and read its inner
 * row of covers.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.cyrelor.base.net.models.ImageMapList;
import com.cyrelor.base.views.HorizontalImageViewer;
import com.tsunamituna.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The image viewer shows each image of its imageMapList extra; without it the screen stays empty. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {

    @Test
    public void showsTheImagesOfItsExtra() {
        // Each image is a one-entry map from a size key to its address.
        List<Map<String, String>> images = new ArrayList<>();
        images.add(Collections.singletonMap("768x1024", "http://127.0.0.1:1/images/blue-portrait.png"));
        images.add(Collections.singletonMap("1280x720", "http://127.0.0.1:1/images/teal-landscape.png"));
        // createIntent puts the list into the extra the activity reads.
        Intent intent = ImageViewerActivity.createIntent(RuntimeEnvironment.getApplication(), new ImageMapList(images));
        Activity activity = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();

        HorizontalImageViewer viewer = TestSupport.find(activity.getWindow().getDecorView(), HorizontalImageViewer.class);
        // The viewer's first child is the scrolling container, and its first child is the row of
        // covers.
        ViewGroup row = (ViewGroup) ((ViewGroup) viewer.getChildAt(0)).getChildAt(0);
        // One cover per image, in list order.
        assertEquals(2, row.getChildCount());
        // Covers are described by their one-based number, so the second image reads as image 2.
        assertEquals("Preview image 2", row.getChildAt(1).findViewById(R.id.cover_image_view).getContentDescription());

        // A plain intent with no image extra.
        Activity empty = Robolectric.buildActivity(ImageViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class)).setup().get();
        // With no images, the screen never adds a viewer.
        assertNull(TestSupport.find(empty.getWindow().getDecorView(), HorizontalImageViewer.class));
    }

    @Test
    public void opensAtTheImageOfItsPosition() {
        List<Map<String, String>> images = new ArrayList<>();
        images.add(Collections.singletonMap("768x1024", "http://127.0.0.1:1/images/blue-portrait.png"));
        images.add(Collections.singletonMap("1280x720", "http://127.0.0.1:1/images/teal-landscape.png"));
        // A third image makes room to scroll, so the second cover's offset can be reached.
        images.add(Collections.singletonMap("1280x720", "http://127.0.0.1:1/images/teal-landscape.png"));
        // Position 1 is zero-based, so this asks for the second image.
        Intent intent = ImageViewerActivity.createIntent(RuntimeEnvironment.getApplication(), new ImageMapList(images))
                .putExtra("position", 1);
        Activity activity = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        // The scroll to the position is applied during main looper work, which is drained here
        // before reading it.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup scroller = (ViewGroup) TestSupport.find(activity.getWindow().getDecorView(), HorizontalImageViewer.class).getChildAt(0);
        // Left edge of the second cover within the row.
        int left = ((ViewGroup) scroller.getChildAt(0)).getChildAt(1).getLeft();
        // Above zero, so the check below cannot pass with the scroll left at the start.
        assertTrue("left " + left, left > 0);
        // The container is scrolled exactly to the second cover's left edge.
        assertEquals(left, scroller.getScrollX());
    }
}
