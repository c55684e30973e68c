/*
 * Tests the onboarding that CollectionActivity shows over the store on a first plain launch. setUp
 * marks the intro as seen so that launches reach onboarding. swipeTaken probes the pager with a
 * single touch-down to learn whether paging is allowed on the current page. done finds the visible
 * Start reading button on the last page. The tests walk the three pages, checking Skip's
 * visibility and where swiping is locked. They also check that onboarding survives recreation and
 * that Done or Skip hides it, either by hiding the fragment or by removing it.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.cyrelor.base.account.UserSession;
import com.cyrelor.base.net.models.User;
import com.cyrelor.reader.views.OnboardingViewPager;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The first plain launch shows onboarding over the store: pages, skip, paging lock and done. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Before
    public void setUp() throws Exception {
        // The server supplies the store content that the activity loads behind onboarding.
        TestSupport.startServer();
        // The bundled intro comes first on a first launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("seen_intro", true).commit();
    }

    private static boolean swipeTaken(OnboardingViewPager pager) {
        // A single ACTION_DOWN at (100, 100). onTouchEvent returns false when the pager refuses to
        // start a drag, which is how the paging lock shows.
        long now = SystemClock.uptimeMillis();
        return pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
    }

    private static View done(View root) {
        View done = null;
        // getTouchables returns every touchable view, and each page may hold a page_button. The
        // visibility and text filter keeps only the shown Start reading button. If none matches,
        // done returns null and the caller's click throws NullPointerException.
        for (View v : root.getTouchables()) {
            if (v.getId() == R.id.page_button && v.isShown() && "Start reading".contentEquals(((android.widget.TextView) v).getText())) done = v;
        }
        return done;
    }

    @Test
    public void firstLaunchShowsOnboardingPagesAndSkipOrDoneHidesIt() throws Exception {
        // A user is saved before launch so the test can check that onboarding signs that user out.
        User user = new User();
        user.id = "u-1";
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUser(user);
        Activity activity = Robolectric.buildActivity(CollectionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CollectionActivity.class)).setup().get();
        TestSupport.settle(1000);
        // The flag is set as soon as onboarding is shown, so onboarding does not come back on the
        // next launch.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("seen_onboarding", false));
        assertFalse("onboarding starts signed out", UserSession.getInstance(activity).isLoggedIn());
        Fragment onboarding = activity.getFragmentManager().findFragmentByTag("onboarding");
        View root = onboarding.getView();
        OnboardingViewPager pager = (OnboardingViewPager) root.findViewById(R.id.onboardingViewPager);
        View skip = root.findViewById(R.id.skipButton);
        List<String> texts = TestSupport.texts(root);
        assertTrue(texts.toString(), texts.contains("Welcome"));
        assertEquals(View.VISIBLE, skip.getVisibility());
        // The first page accepts swipes and shows Skip.
        assertTrue(swipeTaken(pager));

        pager.setCurrentItem(1);
        TestSupport.settle(500);
        // Page 1 is the sign-in page. Skip stays visible there, but swiping is locked.
        assertTrue(TestSupport.texts(root).toString(), TestSupport.texts(root).contains("Sign in to read your books on every device."));
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertFalse("the login page cannot be swiped past", swipeTaken(pager));

        pager.setCurrentItem(2);
        TestSupport.settle(500);
        // On the last page Skip is gone, and the Done button is the only way out.
        assertEquals(View.GONE, skip.getVisibility());
        assertFalse(swipeTaken(pager));
        done(root).performClick();
        TestSupport.settle(1000);
        // Either outcome counts, since the fragment may be hidden or removed.
        assertTrue(onboarding.isHidden() || !onboarding.isAdded());
    }

    @Test
    public void recreatedOnboardingShowsItsPagesAndDoneHidesIt() throws Exception {
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CollectionActivity.class)).setup();
        TestSupport.settle(1000);
        // Recreating after onboarding has appeared checks that the fragment is restored by its tag
        // and still shows its pages.
        controller.recreate();
        TestSupport.settle(1000);
        Fragment onboarding = controller.get().getFragmentManager().findFragmentByTag("onboarding");
        View root = onboarding.getView();
        assertTrue(TestSupport.texts(root).toString(), TestSupport.texts(root).contains("Welcome"));
        ((OnboardingViewPager) root.findViewById(R.id.onboardingViewPager)).setCurrentItem(2);
        // Jumping straight to the last page avoids the swipe lock on the sign-in page.
        TestSupport.settle(500);
        done(root).performClick();
        TestSupport.settle(1000);
        assertTrue(onboarding.isHidden() || !onboarding.isAdded());
    }

    @Test
    public void skipHidesOnboarding() throws Exception {
        Activity activity = Robolectric.buildActivity(CollectionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CollectionActivity.class)).setup().get();
        TestSupport.settle(1000);
        Fragment onboarding = activity.getFragmentManager().findFragmentByTag("onboarding");
        // Skip on the first page hides onboarding without visiting the later pages.
        onboarding.getView().findViewById(R.id.skipButton).performClick();
        TestSupport.settle(1000);
        assertTrue(onboarding.isHidden() || !onboarding.isAdded());
    }
}
