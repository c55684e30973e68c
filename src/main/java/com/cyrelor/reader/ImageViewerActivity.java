/*
 * Hosts ImageViewerFragment for a list of images. createIntent packs an ImageMapList as a
 * parcelable extra. On first creation onCreate reads it plus an optional "position" extra, which
 * defaults to 0. It then places a new fragment in the container. After recreation the fragment
 * manager restores the existing fragment, so nothing new is added.
 */
package com.cyrelor.reader;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.ImageViewerFragment;
import com.cyrelor.base.net.models.ImageMapList;
import com.tsunamituna.reader.R;

/**
 * Activity hosting the image viewer fragment
 */
public class ImageViewerActivity extends BaseActivity {

    /**
     * Sets no "position" extra, so these intents open at index 0 unless the caller adds one.
     */
    public static Intent createIntent(Context context, ImageMapList imageMapList) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("imageMapList", imageMapList);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        FragmentManager fm = getFragmentManager();

        if (savedInstanceState != null) {
            ImageViewerFragment fragment = (ImageViewerFragment) fm.findFragmentById(R.id.image_viewer_fragment);
        } else {
            ImageMapList images = getIntent().getParcelableExtra("imageMapList");

            // With no image list extra no fragment is created and the container stays empty.
            if (images != null) {
                ImageViewerFragment fragment = ImageViewerFragment.newInstance(images,
                        getIntent().getIntExtra("position", 0));
                fm.beginTransaction().replace(R.id.image_viewer_fragment,
                        fragment, "image viewer").commit();
            }
        }

    }

}
