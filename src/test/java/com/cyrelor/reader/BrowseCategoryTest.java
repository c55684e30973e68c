package com.cyrelor.reader;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.CategoryDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tsunamituna.reader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A category opened with id/type extras lists its items, and a tapped item opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class BrowseCategoryTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    private static Activity open(String id) throws Exception {
        // Opened with the category type and false as the last argument, the same form the recreate
        // test uses for a screen opened outside the drawer.
        Intent intent = CollectionActivity.newIntent(RuntimeEnvironment.getApplication(), id, "category", false);
        Activity activity = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        // 2500 ms gives the category fetch time to answer and the list time to bind.
        TestSupport.settle(2500);
        return activity;
    }

    /** Clicks the nearest view that listens for clicks around the text shown. */
    static void clickText(View view, String text) {
        // A text that is not on screen makes find return null, and the loop below then throws a
        // NullPointerException.
        View found = find(view, text);
        while (!found.hasOnClickListeners()) {
            // Climbs until a view with a click listener. If none exists below the window's root,
            // getParent returns a non-View and the cast fails.
            found = (View) found.getParent();
        }
        found.performClick();
    }

    /**
     * Depth-first in child order and an exact, case-sensitive match; the first hit wins when a
     * text appears twice.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void categoryListsItemsAndTapOpensTheSeries() throws Exception {
        Activity activity = open("c-featured");
        View root = activity.getWindow().getDecorView();
        List<String> texts = TestSupport.texts(root);
        // The full text list is the failure message, so a missing title shows what was there
        // instead.
        assertTrue(texts.toString(), texts.containsAll(List.of("Star Harbour", "Tide Clocks", "Starter Bundle")));
        // The row's title text is not clickable itself; clickText taps the row holding it.
        clickText(root, "Tide Clocks");
        Intent series = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), series.getComponent().getClassName());
        // The series screen receives the item's id in the id extra.
        assertEquals("s-tides", series.getStringExtra("id"));
    }

    @Test
    public void categoryReadAsTheApiClientReadsIt() {
        // CategoryDeserializer is registered for Category, so parsing goes through it and not
        // through plain field mapping.
        Gson gson = new GsonBuilder().registerTypeAdapter(Category.class, new CategoryDeserializer()).create();
        // The first entry has no type and the second is a link. Both are expected to survive
        // parsing.
        Category category = gson.fromJson("{\"id\":\"c-paid\",\"type\":\"category\",\"paid\":true,\"priceTier\":2,"
                + "\"badge\":\"new\",\"skus\":[\"c_paid\"],\"objects\":[{\"id\":\"s-harbour\",\"name\":\"Star Harbour\"},"
                + "{\"id\":\"l-1\",\"type\":\"link\"}]}", Category.class);
        // An entry without a type is kept as a plain item.
        assertEquals(2, category.objects.size());
        // Entries keep their JSON order.
        assertEquals("s-harbour", category.objects.get(0).id);
        assertEquals("new", category.badge);
        // With one entry in skus, getSku gives that entry.
        assertEquals("c_paid", category.getSku());
    }

    @Test
    public void categoryOpenedOutsideTheDrawerKeepsItsUpArrowWhenRecreated() throws Exception {
        Intent intent = CollectionActivity.newIntent(RuntimeEnvironment.getApplication(), "c-featured", "category", false);
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class, intent).setup();
        // recreate destroys the activity and builds a new one from saved state, so the checks run
        // against the new instance.
        controller.recreate();
        TestSupport.settle(200);
        CollectionActivity activity = controller.get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened outside the drawer, the screen locks the start drawer closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        // Only the up-arrow bit of the display options is compared, so other options do not
        // matter.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void unknownCategoryShowsTheErrorView() throws Exception {
        Activity activity = open("c-missing");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());
        // The error view replaces the list instead of showing beside it.
        assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());
    }
}
