/*
 * The navigation drawer of CollectionActivity and MyBooksActivity is driven by menu id, and the
 * started intents are read back. Each screen must start the others but not itself, and the extra
 * item from the served config must open its series. The footer opens an About list whose entries
 * start browser intents.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import com.tsunamituna.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's destinations, the config's extra item, and About from the footer. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * performIdentifierAction runs the item as if tapped. The result is null when the tap started
     * no activity.
     */
    private static Intent tap(Activity activity, int id) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        menu.performIdentifierAction(id, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerOpensDestinationsAndAbout() throws Exception {
        LaunchPromptsTest.serveConfig(0, 0);
        Activity activity = Robolectric.buildActivity(CollectionActivity.class,
                CollectionActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        // Ids 11 to 13 are the fixed destinations, checked by the activity each one starts.
        assertEquals(SubscriptionActivity.class.getName(), tap(activity, 11).getComponent().getClassName());
        assertEquals(MyBooksActivity.class.getName(), tap(activity, 12).getComponent().getClassName());
        // Tapping the same destination a second time starts it again; no earlier tap blocks it.
        assertEquals("a destination opens again once back", MyBooksActivity.class.getName(), tap(activity, 12).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), tap(activity, 13).getComponent().getClassName());
        // Id 100 is the item added from the config, and it opens a series by id.
        Intent extra = tap(activity, 100);
        assertEquals(SeriesActivity.class.getName(), extra.getComponent().getClassName());
        assertEquals("s-harbour", extra.getStringExtra("id"));
        // The store item does nothing on the store screen, so no intent is recorded.
        assertNull("the store shown here opens nothing again", tap(activity, 0));
        Activity myBooks = Robolectric.buildActivity(MyBooksActivity.class,
                MyBooksActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // From My Books, the store item opens the home collection.
        assertEquals("home", tap(myBooks, 0).getStringExtra("id"));
        assertNull("My Books shown here opens nothing again", tap(myBooks, 12));

        // Clicking the footer opens the About dialog.
        activity.findViewById(R.id.nav_footer).performClick();
        TestSupport.settle(200);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        // The About list shows five entries.
        assertEquals(5, about.getListView().getAdapter().getCount());
        // Taps the third entry; its started intent carries the terms address as data.
        about.getListView().performItemClick(null, 2, 0);
        assertEquals("http://127.0.0.1:8091/terms", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
