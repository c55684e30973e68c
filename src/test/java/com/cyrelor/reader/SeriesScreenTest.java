/*
 * Opens SeriesActivity for a series id from the local content server and checks the series header,
 * the episode rows and their order, the list and grid modes, the sort and filter bottom sheets,
 * and the error view for an unknown id. Episode order is read as the release dates shown in the
 * RecyclerView, so every sort or filter check compares two date lists. The helpers chain clicks
 * with short settles; a test calls tap and then episodes, whose own settle gives the adapter time
 * to rebind.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyrelor.reader.adapters.WorkGridAdapter;
import com.cyrelor.reader.adapters.WorkListAdapter;
import com.tsunamituna.reader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.f;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The series page from its intent, with episodes from the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SeriesScreenTest {

    /**
     * The two episodes' release dates in ascending order and in reverse; w-0a01 is the May episode
     * and w-0a02 the June one, as the tests show.
     */
    private static final List<String> FIRST_SECOND = Arrays.asList("May 1, 2016", "June 1, 2016");
    private static final List<String> SECOND_FIRST = Arrays.asList("June 1, 2016", "May 1, 2016");

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        f.setOwnedForTest("inapp");
    }

    private Activity open(String id) throws Exception {
        Intent intent = SeriesActivity.createIntent(RuntimeEnvironment.getApplication(), id);
        Activity activity = Robolectric.buildActivity(SeriesActivity.class, intent).setup().get();
        // The 3000 ms settle lets both the series and its episode list arrive from the server
        // before any check.
        TestSupport.settle(3000);
        return activity;
    }

    /** The release dates of the episodes the list shows, in order (the rows show no other text). */
    private static List<String> episodes(Activity activity) throws Exception {
        TestSupport.settle(300);
        List<String> dates = new ArrayList<>();
        for (String text : TestSupport.texts(TestSupport.find(activity.getWindow().getDecorView(), RecyclerView.class))) {
            // Only strings ending in ", 2016" are kept, so other row text such as "$0.99" or "New"
            // is dropped.
            if (text.endsWith(", 2016")) dates.add(text);
        }
        return dates;
    }

    private static void tap(Activity activity, int id) {
        // performClick runs the listener right away; any reload it starts is only seen after a
        // later settle.
        activity.findViewById(id).performClick();
    }

    @Test
    public void seriesShowsEpisodesInListOrGridAndRowOpensWork() throws Exception {
        Activity activity = open("s-harbour");
        List<String> texts = TestSupport.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Star Harbour"));
        assertTrue(texts.toString(), texts.contains("Night ferries cross a harbour lit by falling stars."));
        assertEquals(FIRST_SECOND, episodes(activity));
        RecyclerView list = TestSupport.find(activity.getWindow().getDecorView(), RecyclerView.class);
        assertTrue(list.getAdapter() instanceof WorkListAdapter);

        // With the ascending order, child 1 is the June episode, so clicking its content frame
        // must start WorkActivity with "id" w-0a02.
        list.getChildAt(1).findViewById(R.id.content_frame).performClick();
        Intent work = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkActivity.class.getName(), work.getComponent().getClassName());
        assertEquals("w-0a02", work.getStringExtra("id"));

        tap(activity, R.id.episode_mode_grid);
        TestSupport.settle(300);
        assertTrue(list.getAdapter() instanceof WorkGridAdapter);
        // The chosen mode is stored under "SeriesViewMode", and after choosing grid it reads 1
        // where the default passed is 0.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("SeriesViewMode", 0));
    }

    @Test
    public void rowsFollowOnlyTheirOwnEpisodesDownloadAfterResorting() throws Exception {
        Activity activity = open("s-harbour");
        // Sorting Z to A and back puts the same episodes through a re-sort; a row that kept state
        // bound to its old position would then show the other episode's badge or download state.
        tap(activity, R.id.checkBox_z_to_a);
        tap(activity, R.id.checkBox_a_to_z);
        assertEquals(FIRST_SECOND, episodes(activity));
        RecyclerView list = TestSupport.find(activity.getWindow().getDecorView(), RecyclerView.class);
        assertEquals("only w-0a02 has a badge", Arrays.asList(false, true), badges(list));
        // Read on row 0 downloads w-0a01; afterwards only that row may show its remove button,
        // while row 1 keeps it INVISIBLE and still shows its price.
        list.getChildAt(0).findViewById(R.id.read).performClick();
        TestSupport.awaitDownload("w-0a01");
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.remove).getVisibility());
        View second = list.getChildAt(1);
        assertEquals("w-0a02 is not on the device", View.INVISIBLE, second.findViewById(R.id.remove).getVisibility());
        assertTrue(TestSupport.texts(second).toString(), TestSupport.texts(second).contains("$0.99"));

        // The same re-sort and badge checks are repeated in grid mode, now with the grid adapter.
        tap(activity, R.id.episode_mode_grid);
        tap(activity, R.id.checkBox_z_to_a);
        tap(activity, R.id.checkBox_a_to_z);
        assertEquals(FIRST_SECOND, episodes(activity));
        assertEquals("only w-0a02 has a badge", Arrays.asList(false, true), badges(list));
    }

    private static List<Boolean> badges(RecyclerView list) {
        List<Boolean> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row counts as badged when any visible text in it is exactly "New"; one Boolean is
            // added per child row, in child order.
            shown.add(TestSupport.texts(list.getChildAt(i)).contains("New"));
        }
        return shown;
    }

    @Test
    public void sortAndFilterRules() throws Exception {
        // The store reports w-0a02 as owned; w-0a01 is on the device.
        f.setOwnedForTest("inapp", "w_0a02");
        // A directory named after the work under the files dir is what the on-device filter looks
        // for here; assertTrue fails if the directory already exists, since mkdirs then returns
        // false.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "content/w-0a01").mkdirs());
        Activity activity = open("s-harbour");
        View sortSheet = activity.findViewById(R.id.bottom_sort_sheet);
        View filterSheet = activity.findViewById(R.id.bottom_sheet_filter);

        tap(activity, R.id.episode_sort);
        TestSupport.settle(300);
        // The sort button expands the sort sheet, and choosing an option collapses it again, as
        // the next checks show.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sortSheet).getState());
        tap(activity, R.id.checkBox_z_to_a);
        assertEquals(SECOND_FIRST, episodes(activity));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sortSheet).getState());
        tap(activity, R.id.checkBox_a_to_z);
        assertEquals(FIRST_SECOND, episodes(activity));
        tap(activity, R.id.checkBox_release_new_first);
        assertEquals(SECOND_FIRST, episodes(activity));
        tap(activity, R.id.checkBox_release_old_first);
        assertEquals(FIRST_SECOND, episodes(activity));
        // Z to A is chosen first so the editors' choice check proves that option sets its own
        // order rather than keeping the previous one.
        tap(activity, R.id.checkBox_z_to_a);
        tap(activity, R.id.checkBox_editors);
        assertEquals("editors' choice is the server's order", FIRST_SECOND, episodes(activity));

        tap(activity, R.id.episode_filter);
        TestSupport.settle(300);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(filterSheet).getState());
        tap(activity, R.id.filter_show_owned);
        // The owned filter leaves only the June episode, the on-device filter only the May one,
        // and show all brings both back in ascending order.
        assertEquals(Arrays.asList("June 1, 2016"), episodes(activity));
        tap(activity, R.id.filter_on_device);
        assertEquals(Arrays.asList("May 1, 2016"), episodes(activity));
        tap(activity, R.id.filter_show_all);
        assertEquals(FIRST_SECOND, episodes(activity));
    }

    @Test
    public void unknownSeriesShowsErrorView() throws Exception {
        // For an id the server does not know, the error view must be shown and the loading
        // indicator gone.
        Activity activity = open("s-missing");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.series_error_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    }
}
