/*
 * Builds a container view from JSON through Element.parseElement and ContainerView.createElement,
 * then sizes it the way the reader does: scale 2, a 100 by 100 available area, then applyLayout.
 * One container is drawn into a bitmap, and another, which has a click URL, is tapped near its
 * edge.
 */
package com.cyrelor.base.elements;

import android.graphics.Color;

import com.cyrelor.base.layout.Element;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.LinkedList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A page's containers as the reader sizes them: scaled, offset to the page and laid out, then drawn and tapped. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContainerViewTest {

    private static ContainerView container(String json) throws Exception {
        ContainerView view = ContainerView.createElement(RuntimeEnvironment.getApplication(),
                Element.parseElement("box", new ObjectMapper().readTree(json), new LinkedList<>()), null, "", "");
        // Scale 2 doubles element measures, so the border thickness 4 below becomes 8 px.
        view.setScale(2f);
        view.setAvailableSize(100f, 100f);
        view.applyLayout();
        return view;
    }

    @Test
    public void scaledBorderDrawsInsideAndEdgeTapHits() throws Exception {
        // A border 4 wide at scale 2 is 8 px wide, all of it inside the bounds.
        ContainerView bordered = container("{\"type\":\"container\",\"scale\":{\"x\":1,\"y\":1},\"border\":{\"color\":\"0xFF0000FF\",\"thickness\":4}}");
        // The 8 px border covers columns 0 to 7, so pixel x=7 is its innermost column and must be
        // red; a stroke centred on the edge would reach only column 3.
        assertEquals(Color.RED, bordered.createAlphaBitmap(100, 100).getPixel(7, 50));

        // A tap a third of a pixel from the right edge is on the link.
        ContainerView link = container("{\"type\":\"container\",\"scale\":{\"x\":1,\"y\":1},\"background\":{\"color\":\"0x00FF00FF\"},\"clickUrl\":\"p2\"}");
        // x = 99.7 lies inside the 0 to 100 bounds but past the last whole pixel, 99, so the hit
        // test has to accept fractional coordinates right up to the edge.
        assertTrue(link.hitTestClick(99.7f, 50f, null));
    }
}
