/*
 * HorizontalImageViewer is bound twice with one image each time, as a reload would do. The test
 * then checks that the inner row holds only the new cover and that the old cover view takes no
 * part in measuring.
 */
package com.cyrelor.base.views;

import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.base.net.models.ImageMapList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** The work page's preview row, bound again with new images as the work page does on reload. */
@RunWith(RobolectricTestRunner.class)
public class HorizontalImageViewerTest {

    @Test
    public void newImagesDropTheOldCovers() {
        // Built with a null attribute set, as code rather than layout inflation creates it.
        HorizontalImageViewer viewer = new HorizontalImageViewer(RuntimeEnvironment.getApplication(), null);
        // The first binding has a single image keyed 1600x900.
        viewer.setImages(new ImageMapList(Collections.singletonMap("1600x900", "http://127.0.0.1:1/a.png")), 3, null);
        // The viewer's first child wraps the row of covers as its own first child.
        ViewGroup row = (ViewGroup) ((ViewGroup) viewer.getChildAt(0)).getChildAt(0);
        // Keeps the first cover so it can be checked after the rebind.
        View oldCover = row.getChildAt(0);
        // The second binding again has one image, keyed 600x900.
        viewer.setImages(new ImageMapList(Collections.singletonMap("600x900", "http://127.0.0.1:1/b.png")), 3, null);
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        // An exact 1000-pixel measure pass over the whole viewer reaches every view still attached
        // to the row.
        viewer.measure(spec, spec);
        // One child means the rebind replaced the first cover instead of adding beside it.
        assertEquals(1, row.getChildCount());
        // The removed cover is no longer measured with the row.
        assertEquals(0, oldCover.getMeasuredWidth());
    }
}
