/*
 * Downloads a work over HTTP from a locally started content server into WorkContentStore, opens
 * ReaderActivity on it and drives it with synthesized taps and clicks. Most checks read the
 * reader's progress back through ReaderPrefs' last-read page id, so a test passes only if the
 * activity saved its position after each page change. The static helpers must run in order:
 * startServer in setUp, then download, then open, and each step ends with a settle so the main
 * looper delivers the results of background work. The served work's pages are p1, p2 and p3, as
 * the assertions show.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.base.account.ReaderPrefs;
import com.cyrelor.base.asset.WorkContentStore;
import com.tsunamituna.reader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A work downloaded from the server stand-in opens in ReaderActivity; taps turn
 * pages, follow links and show the HUD; the last page opens the end panel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {
    static final String WORK = "w-0a01";
    private String base;

    @Before
    public void setUp() throws Exception {
        // Each test starts its own server, and with it a cleared ReaderPrefs singleton; base is
        // kept because download builds its index URL from it.
        base = TestSupport.startServer();
    }

    /** Downloads the work from the server through the app's content store. */
    public static void download(String base, String work, String version) throws Exception {
        // The index path is base + "content/" + work + "/" + version + "/index.json", so WORK at
        // version "1" resolves to content/w-0a01/1/index.json under the server's base URL.
        WorkContentStore.getInstance().download(work, base + "content/" + work + "/" + version + "/index.json");
        // The download call only starts the download; awaitDownload pumps the main looper until
        // the store reports it complete or 15 s pass, and it does not fail on timeout, so a
        // stalled download shows up as a later assertion failure.
        TestSupport.awaitDownload(work);
    }

    public static ReaderActivity open(Intent intent) throws Exception {
        // setup() takes the activity through create, start, resume and visible; the 2500 ms settle
        // lets the first page load and its position be saved.
        ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        TestSupport.settle(2500);
        return activity;
    }

    public static void tap(Activity activity, float xFraction) throws Exception {
        View screen = activity.findViewById(R.id.screen);
        // x is a fraction of the screen view's width and y its vertical middle; with a width of
        // 1000 and xFraction 0.9 the tap lands at x 900 near the right edge, 0.15 lands near the
        // left and 0.5 in the centre.
        float x = screen.getWidth() * xFraction, y = screen.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        // Events go to the decor view so the window's whole touch dispatch sees them; a down and
        // an up at the same point 50 ms apart form a tap rather than a drag.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.settle(1500);
    }

    public static String lastPage(String work) {
        // Returns null when nothing has been saved for the work yet.
        ReaderPrefs.ReadPosition position = ReaderPrefs.getInstance(RuntimeEnvironment.getApplication()).getLastRead(work);
        return position == null ? null : position.pageId;
    }

    @Test
    public void opensFirstPageTurnsPagesAndShowsEndPanel() throws Exception {
        download(base, WORK, "1");
        ReaderActivity activity = open(ReaderActivity.createIntent(RuntimeEnvironment.getApplication(), WORK, false));
        assertEquals("p1", lastPage(WORK));
        tap(activity, 0.9f);
        assertEquals("p2", lastPage(WORK));
        // After the first turn the end panel's controller has not been created, so
        // getPageController() is still null.
        assertNull(activity.getPageController());
        tap(activity, 0.9f);
        assertEquals("p3", lastPage(WORK));
        // Reaching p3 does not by itself create the page controller; the extra settle gives it
        // time, and the test then expects getState() to be 1.
        TestSupport.settle(1500);
        assertNotNull(activity.getPageController());
        assertEquals(1, activity.getPageController().getState());
    }

    @Test
    public void resumesAtLastReadPage() throws Exception {
        download(base, WORK, "1");
        // The reader is opened with the exact intent that WorkActivity's Read button started, so
        // this also checks that intent targets ReaderActivity.
        WorkActivity work = TestSupport.tapRead(WORK).get();
        Intent intent = shadowOf(work).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        // Saving p2 before opening makes the reader resume there, so a single right-hand tap must
        // land on p3; without the resume it would land on p2.
        ReaderPrefs.getInstance(work).saveLastRead(WORK, "p2", "p1", false);
        ReaderActivity activity = open(intent);
        tap(activity, 0.9f);
        assertEquals("p3", lastPage(WORK));
    }

    @Test
    public void linkOpensItsPage() throws Exception {
        download(base, WORK, "1");
        ReaderActivity activity = open(ReaderActivity.createIntent(RuntimeEnvironment.getApplication(), WORK, false));
        // A left-hand tap on p1 ends on p3, which a page turn could not reach from p1, so the tap
        // followed the link on that page.
        tap(activity, 0.15f);
        assertEquals("p3", lastPage(WORK));
    }

    @Test
    public void returningAfterTheSystemShowedItsBarsGoesBackToFullscreen() throws Exception {
        download(base, WORK, "1");
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class,
                ReaderActivity.createIntent(RuntimeEnvironment.getApplication(), WORK, false)).setup();
        TestSupport.settle(2500);
        View[] pages = {controller.get().findViewById(R.id.root_view_wrap_1), controller.get().findViewById(R.id.root_view_wrap_2)};
        controller.pause();
        // Leaving the app, the system shows its bars again.
        for (View page : pages) page.setSystemUiVisibility(0);
        // On resume the activity must set the fullscreen flag again on both page wrappers; the
        // mask tests only that bit, so other system UI flags may differ.
        controller.resume();
        TestSupport.settle(500);
        for (View page : pages) {
            assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, page.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Test
    public void middleTapShowsHudAndScrubberOpensPage() throws Exception {
        download(base, WORK, "1");
        ReaderActivity activity = open(ReaderActivity.createIntent(RuntimeEnvironment.getApplication(), WORK, false));
        // The default passed is false, so true proves opening the reader wrote "seen_hint".
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("seen_hint", false));
        View controls = activity.findViewById(R.id.fullscreen_content_controls);
        assertFalse(controls.getVisibility() == View.VISIBLE);
        tap(activity, 0.5f);
        assertEquals(View.VISIBLE, controls.getVisibility());
        ViewGroup tiles = activity.findViewById(R.id.scrubber_images);
        // There must be at least one tile per page; the message reports the actual count when it
        // fails.
        assertTrue("scrubber tiles: " + tiles.getChildCount(), tiles.getChildCount() >= 3);
        assertEquals("p1", lastPage(WORK));
        // The last tile stands for the last page, so clicking it must move the saved position from
        // p1 to p3.
        tiles.getChildAt(tiles.getChildCount() - 1).performClick();
        TestSupport.settle(1500);
        assertEquals("p3", lastPage(WORK));
    }

    @Test
    public void shareFlagSendsWork() throws Exception {
        download(base, WORK, "1");
        ReaderActivity activity = open(ReaderActivity.createIntent(RuntimeEnvironment.getApplication(), WORK, false));
        activity.findViewById(R.id.share_flag).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Both the subject and the body must carry the work's full title as served.
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).contains("Star Harbour #1: First Light"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Star Harbour #1: First Light"));
    }

    @Test
    public void unreadableWorkIsRefused() throws Exception {
        // "w-0b02" is never downloaded; opening it must show the no-permission dialog, and its
        // positive button must finish the activity.
        ReaderActivity activity = open(ReaderActivity.createIntent(RuntimeEnvironment.getApplication(), "w-0b02", false));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_permission_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle(100);
        assertTrue(activity.isFinishing());

        // An intent with no work id at all must show the page-load error toast.
        ActivityController<ReaderActivity> noWork = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)).setup();
        assertEquals(activity.getString(R.string.error_page_load), ShadowToast.getTextOfLatestToast());
        // recreate() rebuilds the activity from its saved state, and no reader fragment may be
        // restored into R.id.reader.
        noWork.recreate();
        assertNull(noWork.get().getFragmentManager().findFragmentById(R.id.reader));
    }
}
