/*
 * Opens SettingsActivity, lays out its PreferenceFragment's list so rows exist as child views,
 * clicks the remote-notifications row by its title and checks ReaderPreferences reads the new
 * value while the download toggle keeps its default. It then checks the manage-subscription
 * button's store URL with no subscriptions and with one active subscription set on the
 * Application.
 */
package com.cyrelor.reader;

import android.app.Application;
import android.content.Intent;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyrelor.base.core.util.ReaderPreferences;
import com.cyrelor.base.net.models.UserSubscription;
import com.tsunamituna.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings show pref_general, write the toggles ReaderPreferences reads, and open the store's subscriptions. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void togglesReachReaderPreferencesAndManageOpensStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                SettingsActivity.newIntent(app)).setup().get();
        TestSupport.settle(500);
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.settings_fragment);
        RecyclerView list = fragment.getListView();
        // Measuring and laying out the RecyclerView at a fixed 1080x1920 makes it bind its rows as
        // children; the loop below only sees rows that exist as child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Remote notifications start enabled; one click on their row must turn them off without
        // changing download notifications.
        assertTrue(ReaderPreferences.isRemoteNotificationsEnabled(app));
        String remote = app.getString(R.string.pref_title_notifications_remote);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The row is found by its title text rather than by position, so reordering
            // pref_general does not change which row is clicked.
            if (TestSupport.texts(list.getChildAt(i)).contains(remote)) list.getChildAt(i).performClick();
        }
        assertFalse(ReaderPreferences.isRemoteNotificationsEnabled(app));
        assertTrue(ReaderPreferences.isDownloadNotificationsEnabled(app));

        activity.findViewById(R.id.manage_subscription_button).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/account/subscriptions", store.getDataString());
        ((com.cyrelor.base.Application) app).setSubscriptions(Collections.singletonList(
                new UserSubscription("reader_unlimited_monthly", "", true, "", "", 2)));
        activity.findViewById(R.id.manage_subscription_button).performClick();
        assertEquals("https://play.google.com/store/account/subscriptions?sku=reader_unlimited_monthly"
                + "&package=com.cyrelor.reader", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
