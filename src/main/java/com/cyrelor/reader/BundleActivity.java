/*
 * Shows a single BundleFragment for a bundle id taken from a VIEW deep link, saved state or an
 * intent extra, in that order. When the fragment reports its image map through ResultListener, the
 * activity picks a 16:9 image URL and schedules a BlurBackgroundTask on a Timer to fill the
 * blurred background view 500 ms later. The pending task and timer are cancelled on destroy, and
 * results for request code 42 are forwarded to the fragment.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.core.util.BestSizeFinder;
import com.cyrelor.reader.blur.BlurBackgroundTask;
import com.tsunamituna.reader.R;

import java.util.Map;
import java.util.Timer;

public class BundleActivity extends BaseActivity implements BundleFragment.ResultListener {
    private ImageView blurredBackground;
    private BundleFragment bundleFragment;
    /**
     * Assigned only on the deep-link path; onSaveInstanceState writes this field back under
     * "extra_bundle_id".
     */
    private String bundleId;
    private BlurBackgroundTask blurTask;
    private Timer timer;

    /**
     * Returns null for a null id, so callers must check the result before starting an activity
     * with it.
     */
    public static Intent newIntent(Context context, String bundleId) {
        if (bundleId == null) return null;
        Intent intent = new Intent(context, BundleActivity.class);
        intent.putExtra("extra_bundle_id", bundleId);
        return intent;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initContent takes the place of super.onCreate here, which is why the MissingSuperCall
        // lint check is suppressed.
        initContent(savedInstanceState, R.layout.activity_bundle);
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        // A VIEW deep link takes precedence over saved state and extras. Its first path segment is
        // the bundle id; a URI with an empty path opens no bundle.
        if (Intent.ACTION_VIEW.equals(action) && data != null && !data.getPathSegments().isEmpty()) {
            bundleId = data.getPathSegments().get(0);
            showBundleFragment(bundleId);
        } else if (savedInstanceState != null) {
            showBundleFragment(savedInstanceState.getString("extra_bundle_id"));
        } else if (getIntent().getExtras() != null) {
            showBundleFragment(getIntent().getExtras().getString("extra_bundle_id"));
        }

        // The view is looked up before any result can arrive, since scheduleBlur reads it only
        // when onResult is called.
        blurredBackground = (ImageView) findViewById(R.id.blurred_background);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (blurTask != null) {
            blurTask.cancel();
        }

        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("extra_bundle_id", bundleId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 42 is routed to the fragment only while one exists; every other result goes
        // to the default handling.
        if (requestCode == 42 && bundleFragment != null) {
            bundleFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showBundleFragment(String bundleId) {
        final FragmentManager fragmentManager = getFragmentManager();
        // If a fragment with this tag already exists, such as one restored after recreation, it is
        // kept and the bundleId argument is ignored.
        bundleFragment = (BundleFragment) fragmentManager.findFragmentByTag("bundle_fragment_tag");

        if(bundleFragment == null) {
            bundleFragment = BundleFragment.newInstance(bundleId, "bundle");
            fragmentManager.beginTransaction()
                    .add(R.id.bundle_fragment_container, bundleFragment, "bundle_fragment_tag")
                    .commit();
        }
    }

    /**
     * Cancelling the previous timer and task means only the most recent URL gets blurred. A
     * cancelled Timer cannot schedule again, so each call creates a new one.
     */
    private void scheduleBlur(String url) {
        if (timer != null) {
            timer.cancel();
        }

        if (blurTask != null) {
            blurTask.cancel();
        }

        blurTask = new BlurBackgroundTask(this, blurredBackground, url);
        timer = new Timer();
        timer.schedule(blurTask, 500);
    }

    @Override
    public void onResult(Map<String, String> result) {
        if (result != null) {
            // A null map schedules nothing. Otherwise the best 16:9 image for a width of 640 is
            // chosen from the map.
            scheduleBlur(BestSizeFinder.findBestSize(result, 16f / 9, 640d));
        }
    }
}
