/*
 * Tests the In cloud tab of My Books against the local server, with the user session cleared
 * before and after each test. The signed-in test signs in through AccountActivity with
 * AccountTest's helper and then opens My Books on tab 1. There only the purchased work may be
 * listed, and tapping it must start WorkActivity with a work id. The signed-out test finds the
 * MyBooksInCloudFragment among the My Books fragment's child fragments. It checks that the sign-in
 * prompt replaces the list.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;

import com.cyrelor.base.account.UserSession;
import com.tsunamituna.reader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The In cloud tab of My Books lists the signed-in user's purchases from the server. */
@RunWith(RobolectricTestRunner.class)
public class MyBooksInCloudTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // Clearing before each test keeps a session saved earlier from making the signed-out case
        // pass or fail by accident.
        UserSession.getInstance(RuntimeEnvironment.getApplication()).clear();
    }

    /** Other tests expect to start signed out. */
    @After
    public void tearDown() {
        UserSession.getInstance(RuntimeEnvironment.getApplication()).clear();
    }

    private static Activity openCloudTab() throws Exception {
        // extra_start_tab 1 selects the In cloud tab.
        Intent intent = MyBooksActivity.createIntent(RuntimeEnvironment.getApplication()).putExtra("extra_start_tab", 1);
        Activity activity = Robolectric.buildActivity(MyBooksActivity.class, intent).setup().get();
        // The purchases arrive from the server asynchronously, so the tab needs this wait before
        // its texts are read.
        TestSupport.settle(2500);
        return activity;
    }

    @Test
    public void signedInUserSeesPurchasedWorkAndOpensIt() throws Exception {
        Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        AccountTest.signIn(account, "reader@example.com", "secret123");
        Activity activity = openCloudTab();
        View root = activity.getWindow().getDecorView();
        List<String> texts = TestSupport.texts(root);
        assertTrue(texts.toString(), texts.contains("Star Harbour #2"));
        // The second work in the series is listed and the first is not, so the tab shows purchases
        // rather than every work in the series.
        assertFalse(texts.toString(), texts.contains("Star Harbour #1"));
        BrowseCategoryTest.clickText(root, "Star Harbour #2");
        Intent work = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkActivity.class.getName(), work.getComponent().getClassName());
        // Work ids in the server data start with "w-", so this checks that a real id, not an empty
        // one, was passed.
        assertTrue(work.getStringExtra("id").startsWith("w-"));
    }

    @Test
    public void signedOutUserSeesTheSignInPrompt() throws Exception {
        Activity activity = openCloudTab();
        View cloud = null;
        // If no child is a MyBooksInCloudFragment, cloud stays null and the next line throws
        // NullPointerException.
        for (Fragment tab : activity.getFragmentManager().findFragmentById(R.id.my_books).getChildFragmentManager().getFragments()) {
            if (tab instanceof MyBooksInCloudFragment) cloud = tab.getView();
        }
        assertEquals(View.VISIBLE, cloud.findViewById(R.id.userNotLoggedIn).getVisibility());
        assertEquals(View.GONE, cloud.findViewById(android.R.id.list).getVisibility());
    }
}
