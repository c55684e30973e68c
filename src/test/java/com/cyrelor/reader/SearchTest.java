/*
 * Drives SearchActivity's SearchView against the local content server and reads the result back as
 * the visible text of the window. The first test submits a matching and then a non-matching query;
 * the second saves the activity's instance state and builds a new activity from that bundle,
 * checking the initial collection is listed again.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.tsunamituna.reader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A query submitted in SearchActivity lists the server's matches; none shows the empty view. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void queryShowsServerResultsAndNoMatchShowsEmptyList() throws Exception {
        Activity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TestSupport.settle(1500);
        View root = activity.getWindow().getDecorView();
        SearchView searchView = TestSupport.find(root, SearchView.class);

        // Passing true submits the query as if the search key were pressed; the settle lets the
        // server's response arrive and the list rebind.
        searchView.setQuery("tide", true);
        TestSupport.settle(1500);
        List<String> texts = TestSupport.texts(root);
        assertTrue(texts.toString(), texts.contains("Tide Clocks"));
        // Star Harbour #1 is listed before any query, so its absence shows the results replaced
        // the initial list rather than being added to it.
        assertFalse(texts.toString(), texts.contains("Star Harbour #1"));

        searchView.setQuery("no such story", true);
        TestSupport.settle(1500);
        // Both views are checked because the empty view alone being visible does not prove the
        // list was hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void searchRestoredFromSavedStateShowsTheSearchCollectionAgain() throws Exception {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        TestSupport.settle(1500);
        Bundle state = new Bundle();
        // Only the bundle is carried over; the first controller is left as it is and is not
        // destroyed.
        controller.saveInstanceState(state);
        // A new activity from the saved state, as after the process was ended.
        Activity restored = Robolectric.buildActivity(SearchActivity.class).setup(state).get();
        TestSupport.settle(1500);
        List<String> texts = TestSupport.texts(restored.getWindow().getDecorView());
        // The restored activity must load the search collection again, which includes Star Harbour
        // #1.
        assertTrue(texts.toString(), texts.contains("Star Harbour #1"));
    }
}
