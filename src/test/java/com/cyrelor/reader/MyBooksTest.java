/*
 * Tests the My Books tabs over works written straight into files/content, so no download is
 * needed. placeWork writes a work.json shaped like the downloader's output. open builds the
 * activity on a chosen tab and waits for the listing. tab finds a tab's view among the child
 * fragments of MyBooksFragment, and cellViews walks that view for GroupingItemView rows. cells and
 * cell read texts from those rows. The tests cover grouping by series, ordering and its survival
 * across recreation, skipping an unreadable work.json, and edit-mode deletion with confirmation
 * for series. They also cover the empty state and the subscriptions tab with and without a
 * signed-in user.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrelor.base.account.UserSession;
import com.cyrelor.base.asset.WorkContentStore;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.reader.views.GroupingItemView;
import com.tsunamituna.reader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My Books lists the works found under files/content, sorts them and removes them. */
@RunWith(RobolectricTestRunner.class)
public class MyBooksTest {

    /**
     * The directory the On device tab scans; placeWork writes one subdirectory per work under it.
     */
    private final File content = new File(RuntimeEnvironment.getApplication().getFilesDir(), "content");

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        UserSession.getInstance(RuntimeEnvironment.getApplication()).clear();
    }

    /** A downloaded work as the downloader leaves it: files/content/<id>/work.json. */
    private void placeWork(String id, String name, String seriesId, String seriesName, boolean subscribed) throws Exception {
        File dir = new File(content, id);
        // mkdirs returns false when the directory already exists, so each id can be placed only
        // once per test.
        assertTrue(dir.mkdirs());
        // With a null seriesId the work has no series and is listed on its own. Otherwise a series
        // object is appended, its sortable name being the lowercased name, for example "star
        // harbour". Names are inserted without escaping, so they must not contain quotes or
        // backslashes.
        String series = seriesId == null ? "" : ",\"series\":{\"id\":\"" + seriesId + "\",\"type\":\"series\",\"name\":\""
                + seriesName + "\",\"sortableName\":\"" + seriesName.toLowerCase() + "\"}";
        // A subscribed work lists the reader_unlimited subscription; other works get an empty
        // list.
        String subscriptions = subscribed ? "[{\"id\":\"reader_unlimited\",\"name\":\"Reader Unlimited\"}]" : "[]";
        // For example, placeWork("w-1", "A", null, null, false) writes
        // {"id":"w-1","type":"work","name":"A","sortableName":"a","subscriptions":[]}.
        Files.write(new File(dir, "work.json").toPath(), ("{\"id\":\"" + id + "\",\"type\":\"work\",\"name\":\"" + name
                + "\",\"sortableName\":\"" + name.toLowerCase() + "\",\"subscriptions\":" + subscriptions + series + "}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private Activity open(int tab) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyBooksActivity.class)
                .putExtra("extra_selected_drawer_item", 12).putExtra("extra_start_tab", tab);
        Activity activity = Robolectric.buildActivity(MyBooksActivity.class, intent).setup().get();
        TestSupport.settle(2000);
        return activity;
    }

    /** The names of the cells of the tab's list, in order. */
    private static List<String> cells(View tab) {
        List<String> names = new ArrayList<>();
        // Every text inside a cell is added, in view-tree order, so a cell holding two texts adds
        // two entries. The expected lists therefore assume one text per cell.
        for (GroupingItemView cell : cellViews(tab, new ArrayList<GroupingItemView>())) {
            names.addAll(TestSupport.texts(cell));
        }
        return names;
    }

    private static View cell(View tab, String name) {
        for (GroupingItemView cell : cellViews(tab, new ArrayList<GroupingItemView>())) {
            if (TestSupport.texts(cell).contains(name)) return cell;
        }
        // An AssertionError makes a missing cell fail like an assertion instead of throwing
        // NullPointerException later.
        throw new AssertionError("no cell " + name);
    }

    /**
     * Depth-first walk that stops at a GroupingItemView, so rows nested inside a row are not
     * counted separately.
     */
    private static List<GroupingItemView> cellViews(View view, List<GroupingItemView> found) {
        if (view instanceof GroupingItemView) {
            found.add((GroupingItemView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cellViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static View tab(Activity activity, Class<?> type) {
        for (android.app.Fragment f : ((MyBooksFragment) activity.getFragmentManager().findFragmentById(R.id.my_books))
                .getChildFragmentManager().getFragments()) {
            // Returns the view of the first child fragment of the given type. The caller gets null
            // if that fragment has no view yet.
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no tab " + type);
    }

    @Test
    public void onDeviceListsSeriesAndWorksSortsAndOpensThem() throws Exception {
        placeWork("w-0a01", "Star Harbour #1", "s-harbour", "Star Harbour", false);
        placeWork("w-0b01", "Tide Clocks #1", "s-tides", "Tide Clocks", false);
        placeWork("w-0b02", "Tide Clocks #2", null, null, false);
        Activity activity = open(0);
        View onDevice = tab(activity, LocalBooksFragment.class);
        // The two series each collapse into one cell named after the series. The work without a
        // series appears under its own name, even though its name starts with "Tide Clocks". Cells
        // run A to Z.
        assertEquals(Arrays.asList("Star Harbour", "Tide Clocks", "Tide Clocks #2"), cells(onDevice));

        // A series cell opens SeriesActivity with the series id, while a standalone work opens
        // ReaderActivity directly.
        cell(onDevice, "Star Harbour").performClick();
        Intent series = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), series.getComponent().getClassName());
        assertEquals("s-harbour", series.getStringExtra("id"));
        cell(onDevice, "Tide Clocks #2").performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_sort));
        assertEquals(View.VISIBLE, onDevice.findViewById(R.id.sort_options_fragment).getVisibility());
        onDevice.findViewById(R.id.checkBox_z_to_a).performClick();
        TestSupport.settle(1000);
        // Z to A reverses the series cells, but the standalone work still comes after them.
        // Choosing an option also closes the sort panel.
        assertEquals(Arrays.asList("Tide Clocks", "Star Harbour", "Tide Clocks #2"), cells(onDevice));
        assertEquals(View.GONE, onDevice.findViewById(R.id.sort_options_fragment).getVisibility());
    }

    @Test
    public void onDeviceSkipsAWorkWithATruncatedWorkJson() throws Exception {
        placeWork("w-0a01", "Star Harbour #1", null, null, false);
        File broken = new File(content, "w-0b01");
        assertTrue(broken.mkdirs());
        // Cut off mid-string, so this file is not valid JSON.
        Files.write(new File(broken, "work.json").toPath(), "{\"id\":\"w-0b01\",\"name\":\"Tide".getBytes(StandardCharsets.UTF_8));
        View onDevice = tab(open(0), LocalBooksFragment.class);
        // The unreadable work is skipped and the valid one is still listed, rather than the whole
        // tab failing.
        assertEquals(Collections.singletonList("Star Harbour #1"), cells(onDevice));
    }

    @Test
    public void recreatedMyBooksKeepsTheSortAndBackClosesTheSortPanel() throws Exception {
        placeWork("w-0a01", "Star Harbour #1", "s-harbour", "Star Harbour", false);
        placeWork("w-0b01", "Tide Clocks #1", "s-tides", "Tide Clocks", false);
        ActivityController<MyBooksActivity> controller = Robolectric.buildActivity(MyBooksActivity.class,
                MyBooksActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        TestSupport.settle(2000);
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.action_sort));
        tab(controller.get(), LocalBooksFragment.class).findViewById(R.id.checkBox_z_to_a).performClick();
        TestSupport.settle(1000);

        // recreate destroys and rebuilds the activity, so the Z to A order must be restored from
        // saved state rather than kept in memory.
        controller.recreate();
        TestSupport.settle(2000);
        Activity activity = controller.get();
        View onDevice = tab(activity, LocalBooksFragment.class);
        assertEquals(Arrays.asList("Tide Clocks", "Star Harbour"), cells(onDevice));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_sort));
        assertEquals(View.VISIBLE, onDevice.findViewById(R.id.sort_options_fragment).getVisibility());
        // Back first closes an open sort panel and leaves the activity running.
        activity.onBackPressed();
        assertEquals(View.GONE, onDevice.findViewById(R.id.sort_options_fragment).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void editModeTrashRemovesSelectedWorkAndConfirmedSeries() throws Exception {
        placeWork("w-0a01", "Star Harbour #1", "s-harbour", "Star Harbour", false);
        placeWork("w-0b02", "Tide Clocks #2", null, null, false);
        Activity activity = open(0);
        View onDevice = tab(activity, LocalBooksFragment.class);

        // Edit mode shows the selection toolbar, and a tap then marks a cell instead of opening
        // it.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_edit));
        assertEquals(View.VISIBLE, onDevice.findViewById(R.id.toolbar).getVisibility());
        cell(onDevice, "Tide Clocks #2").performClick();
        assertEquals("\u2713", ((TextView) cell(onDevice, "Tide Clocks #2").findViewById(R.id.grouping_check)).getText().toString());
        // A selected standalone work is deleted from disk at once.
        onDevice.findViewById(R.id.trashcan).performClick();
        TestSupport.settle(1000);
        assertFalse(new File(content, "w-0b02").exists());
        assertEquals(Collections.singletonList("Star Harbour"), cells(onDevice));

        cell(onDevice, "Star Harbour").performClick();
        onDevice.findViewById(R.id.trashcan).performClick();
        // For a series, the trash button raises a confirmation dialog first, and its files remain
        // until the positive button is pressed.
        assertTrue("a series is removed only once confirmed", new File(content, "w-0a01").exists());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle(1000);
        assertFalse(new File(content, "w-0a01").exists());
        // With every work removed, the empty view replaces the list.
        assertEquals(View.VISIBLE, onDevice.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void emptyDeviceShowsEmptyStateWithoutEditOrSort() throws Exception {
        Activity activity = open(0);
        View onDevice = tab(activity, LocalBooksFragment.class);
        assertEquals(View.VISIBLE, onDevice.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, onDevice.findViewById(android.R.id.list).getVisibility());
        // Edit and sort are hidden whenever no works are on the device.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_edit).isVisible());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_sort).isVisible());
    }

    @Test
    public void subscriptionsTabListsSubscribedWorksOnDeviceAndIsEmptyWhenSignedOut() throws Exception {
        placeWork("w-0a01", "Star Harbour #1", "s-harbour", "Star Harbour", true);
        placeWork("w-0b01", "Tide Clocks #1", "s-tides", "Tide Clocks", true);
        Activity activity = open(2);
        View subscriptions = tab(activity, LibraryFragment.class);
        // Signed out, the tab stays empty even though both works on the device list the
        // subscription.
        assertEquals(View.VISIBLE, subscriptions.findViewById(R.id.empty).getVisibility());
        assertEquals(Collections.emptyList(), cells(subscriptions));

        // Signed in with a valid subscription, which keeps w-0a01 in the subscription database.
        Application app = (Application) RuntimeEnvironment.getApplication();
        // Installs one subscription so that subscribeWork has a valid subscription to attach the
        // work to.
        app.setSubscriptions(new ArrayList<>(Collections.singletonList(
                new UserSubscription("reader_unlimited", "Reader Unlimited", true, null, null, 0))));
        // Only w-0a01 is recorded, so w-0b01 must stay out of the list although its work.json
        // names the same subscription.
        app.getSubscriptions().subscribeWork(WorkContentStore.readWorkFile(new File(content, "w-0a01/work.json")));
        assertEquals("the calling thread keeps its priority", 0, Process.getThreadPriority(Process.myTid()));
        // The subscription database is written asynchronously, so this polls up to 50 times at 50
        // ms (about 2.5 s) until the work id appears.
        for (int i = 0; i < 50 && app.getSubscriptions().getSubscribedWorkIds().isEmpty(); i++) Thread.sleep(50);
        User user = new User();
        user.id = "u-1";
        // Saving a user signs in. The wait lets the tab reload with the subscribed work.
        UserSession.getInstance(app).saveUser(user);
        TestSupport.settle(2000);
        assertEquals(Collections.singletonList("Star Harbour #1"), cells(subscriptions));
        // Removing the record keeps it out of later tests that share the subscription data.
        app.getSubscriptions().unsubscribeWork("w-0a01");
        assertEquals("the calling thread keeps its priority", 0, Process.getThreadPriority(Process.myTid()));
    }
}
