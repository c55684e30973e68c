package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.core.util.Analytics;
import com.tsunamituna.reader.R;

import java.util.List;

/**
 * An activity that hosts SeriesFragment.  Reads a single series whose id is in the
 * "id" extra or in the path of a view intent.
 */
public class SeriesActivity extends BaseActivity {

    private SeriesFragment seriesFragment;

    public static Intent createIntent(Context context, String id) {
        Intent intent = new Intent(context, SeriesActivity.class);
        intent.putExtra("id", id);
        return intent;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initContent(savedInstanceState, R.layout.activity_series);

        setToolbarLogo(R.drawable.logo);

        FragmentManager fmgr = getFragmentManager();

        if (savedInstanceState != null) {
            seriesFragment = (SeriesFragment)fmgr.findFragmentById(R.id.series);
        } else {
            // get the series ID from the intent and pass it along to the fragment as an arg
            Intent intent = getIntent();
            String action = intent.getAction();
            Uri data = intent.getData();
            String sid = null;

            // An explicit "id" extra takes precedence over the view intent's URI.
            if (intent.getStringExtra("id") != null) {
                sid = intent.getStringExtra("id");
            } else if (Intent.ACTION_VIEW.equals(action) && data != null) {
                List<String> segments = data.getPathSegments();
                // With one or three path segments, the id is the first segment, unless that
                // segment is "motion-books", which opens the collection instead. With two or four
                // segments, the id is the second, so "/a/b" gives "b".
                switch (segments.size()) {
                    case 1:
                    case 3:
                        if ("motion-books".equals(segments.get(0)))
                            startActivity(CollectionActivity.newIntent(this));
                        else
                            sid = segments.get(0);
                        break;
                    case 2:
                    case 4:
                        sid = segments.get(1);
                        break;
                    default:
                        // Any other segment count opens the collection.
                        startActivity(CollectionActivity.newIntent(this));
                }
            } else {
                startActivity(CollectionActivity.newIntent(this));
            }

            // Without an id, no fragment is added and this activity is not finished.
            if (sid != null) {
                // Track series browse.
                Analytics.getInstance().trackSeriesBrowse(sid, intent);

                seriesFragment = SeriesFragment.newInstance(sid);
                fmgr.beginTransaction().replace(R.id.series, seriesFragment).commit();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // forward results back to the series fragment
        if (requestCode == 42 && seriesFragment != null) {
            seriesFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled only when there is no fragment or it had no sheet to hide. Otherwise the
        // press only hid the sheet.
        if (seriesFragment == null || !seriesFragment.hideSheets()) {
            super.onBackPressed();
        }
    }
}
