/*
 * Shows one work in a WorkFragment. On first creation it works out the work ID from the intent;
 * after recreation it reuses the fragment the system restored. An "id" extra, as set by newIntent,
 * takes priority, and a VIEW intent is resolved from its URI path segments. Anything that yields
 * no ID launches CollectionActivity instead and adds no fragment. Results for request code 42 are
 * forwarded to the fragment.
 */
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

public class WorkActivity
        extends BaseActivity {
    private WorkFragment workFragment;

    public static Intent newIntent(Context context, String workId) {
        Intent i = new Intent(context, WorkActivity.class);
        i.putExtra("id", workId);
        return i;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initContent(savedInstanceState, R.layout.activity_work);
        setToolbarLogo(R.drawable.logo);

        FragmentManager fm = getFragmentManager();

        if(savedInstanceState != null) {
            // After recreation the fragment manager has already restored the fragment, so only the
            // reference is recovered and nothing new is added.
            workFragment = (WorkFragment) fm.findFragmentById(R.id.work);
        } else {
            Intent intent = getIntent();
            String workId = null;

            String action = intent.getAction();
            Uri data = intent.getData();

            String extraId = intent.getStringExtra("id");
            // A non-null extra wins even when the intent also carries a VIEW URI.
            if(extraId != null) {
                workId = intent.getStringExtra("id");
            } else if(Intent.ACTION_VIEW.equals(action) && data != null) {
                List<String> segments = data.getPathSegments();
                // Segment count decides where the ID sits. One or three segments use the first, so
                // "/abc" gives "abc"; two or four use the second, so "/s/abc" gives "abc". Any
                // other count opens CollectionActivity.
                switch(segments.size()) {
                    case 1:
                    case 3:
                        // A first segment of "motion-books" opens the collection and leaves workId
                        // null.
                        if("motion-books".equals(segments.get(0))) {
                            Intent i = CollectionActivity.newIntent(this);
                            startActivity(i);
                        } else {
                            workId = segments.get(0);
                        }
                        break;
                    case 2:
                    case 4:
                        workId = segments.get(1);
                        break;
                    default:
                        Intent i = CollectionActivity.newIntent(this);
                        startActivity(i);
                }
            } else {
                // Intents with neither the extra nor a VIEW URI also go to the collection.
                Intent i = CollectionActivity.newIntent(this);
                startActivity(i);
            }

            // If it's the first creation, create the WorkFragment
            if(workId != null) {
                // analytics
                Analytics.getInstance().trackWorkBrowse(workId, intent);

                // Only reached with an ID; when CollectionActivity was launched instead, this
                // activity stays open with its work container empty.
                workFragment = WorkFragment.newInstance(workId);
                fm.beginTransaction()
                        .replace(R.id.work, workFragment)
                        .commit();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Code 42 goes to the fragment only when one exists; everything else takes the default
        // handling.
        if(requestCode == 42 &&
                workFragment != null) {
            workFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
