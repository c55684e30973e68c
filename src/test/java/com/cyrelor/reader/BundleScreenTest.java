package com.cyrelor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.cyrelor.base.account.UserSession;
import com.cyrelor.reader.views.GroupingItemView;
import com.tsunamituna.reader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bundle page from its intent, with the bundle's items from the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BundleScreenTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // Signed out, so buying must ask for sign-in.
        UserSession.getInstance(RuntimeEnvironment.getApplication()).clear();
    }

    private Activity open(String id) throws Exception {
        Intent intent = BundleActivity.newIntent(RuntimeEnvironment.getApplication(), id);
        Activity activity = Robolectric.buildActivity(BundleActivity.class, intent).setup().get();
        // The bundle and its items are fetched separately, hence the longer wait.
        TestSupport.settle(3000);
        return activity;
    }

    @Test
    public void bundleShowsHeaderAndItemsAndAsksSignedOutBuyerToSignIn() throws Exception {
        Activity activity = open("b-starter");
        View root = activity.getWindow().getDecorView();
        List<String> texts = TestSupport.texts(root);
        // Header title and description come from the fetched bundle.
        assertTrue(texts.toString(), texts.contains("Starter Bundle"));
        assertTrue(texts.toString(), texts.contains("The second issue of both series."));
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // ListView only binds rows near the visible range, so it scrolls to the last row before
        // looking for the items' titles.
        list.setSelection(list.getCount() - 1);
        TestSupport.settle(300);
        texts = TestSupport.texts(root);
        // Both items are read from the text on screen after the scroll.
        assertTrue(texts.toString(), texts.contains("Star Harbour #2"));
        assertTrue(texts.toString(), texts.contains("Tide Clocks #2"));

        // TestSupport.find returns the first GroupingItemView on screen, which after the scroll is
        // the Star Harbour issue with id w-0a02.
        TestSupport.find(root, GroupingItemView.class).performClick();
        Intent work = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkActivity.class.getName(), work.getComponent().getClassName());
        assertEquals("w-0a02", work.getStringExtra("id"));

        // Scrolls back to the top so the header and its buy button are bound again.
        list.setSelection(0);
        TestSupport.settle(300);
        activity.findViewById(R.id.bundle_button).performClick();
        // Signed out, the buy button opens a dialog instead of starting a purchase.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.sign_in_required_label), shadowOf(dialog).getTitle().toString());
        // The positive button leads to the sign-in screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle(100);
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), signIn.getComponent().getClassName());
        // The sign-in form is chosen through the same extra AccountTest uses.
        assertEquals("extra_signin", signIn.getStringExtra("extra_account_intent"));
    }

    @Test
    public void linkWithoutBundleIdOpensNoBundle() throws Exception {
        // The link names the bundle host but no id.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("reader://bundle"), RuntimeEnvironment.getApplication(), BundleActivity.class);
        Activity activity = Robolectric.buildActivity(BundleActivity.class, link).setup().get();
        // No bundle fragment is added under its tag when the link has no id.
        assertNull(activity.getFragmentManager().findFragmentByTag("bundle_fragment_tag"));
    }

    @Test
    public void unknownBundleShowsErrorView() throws Exception {
        Activity activity = open("b-missing");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());
        // When loading fails, the spinner is hidden as the error view appears.
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    }
}
