/*
 * Shows the intro as a single fragment and records "seen_intro" in the default shared preferences
 * as soon as the screen is created. The flag is set even if the user leaves before the end. The
 * IntroFragment is built from the INTRO_ID property only when none with its tag exists, so
 * recreation reuses the restored one. When the fragment reports it is finished, the activity
 * removes it and closes.
 */
package com.cyrelor.reader;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Surface;

import com.cyrelor.base.BaseActivity;
import com.tsunamituna.reader.R;

public class IntroActivity extends BaseActivity implements IntroFragment.IntroListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);
        // Lock to portrait, or reverse portrait when the device is upside down.
        int screenRotation = getWindowManager().getDefaultDisplay().getRotation();
        // Rotations 0, 90 and 270 all request portrait, so a device held sideways still gets
        // portrait; only 180 gets reverse portrait.
        switch (screenRotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
            case Surface.ROTATION_180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // apply writes the preference in the background without blocking onCreate.
        sharedPreferences.edit().putBoolean("seen_intro", true).apply();

        FragmentManager fm = getFragmentManager();
        IntroFragment fragment = (IntroFragment)fm.findFragmentByTag("intro_fragment_tag");
        // Null only on first creation; after recreation the manager has restored the tagged
        // fragment, so a second one is not added.
        if (fragment == null) {
            String id = Application.properties.getProperty("INTRO_ID");
            fragment = IntroFragment.newInstance(id);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.intro_fragment_container, fragment, "intro_fragment_tag")
                    .commit();
        }
    }

    /* IntroFragment.IntroListener */

    @Override
    public void onIntroFinished() {
        FragmentManager fm = getFragmentManager();
        IntroFragment fragment = (IntroFragment)fm.findFragmentByTag("intro_fragment_tag");
        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            // commitAllowingStateLoss avoids an exception if state was already saved; the fragment
            // is dropped anyway because the activity finishes next.
            ft.remove(fragment).commitAllowingStateLoss();
        }
        finish();
    }

}
