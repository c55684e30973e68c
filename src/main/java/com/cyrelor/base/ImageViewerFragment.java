/*
 * Displays, in a HorizontalImageViewer, an image list passed in through the fragment's arguments.
 * newInstance stores the list and the starting index in those arguments, so they survive fragment
 * recreation. onCreateView reads them back to fill the viewer.
 */
package com.cyrelor.base;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.base.net.models.ImageMapList;
import com.cyrelor.base.views.HorizontalImageViewer;

/**
 * Shows a list of images one by one, each fitted whole, in a horizontal scroller.
 */
public class ImageViewerFragment extends Fragment {

    public static ImageViewerFragment newInstance(ImageMapList images, int position) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        Bundle args = new Bundle();
        args.putParcelable("imageMapList", images);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_viewer, container, false);
        final HorizontalImageViewer viewer = (HorizontalImageViewer) view.findViewById(R.id.image_viewer);
        // The fragment must have been built by newInstance; otherwise getArguments() is null and
        // this line throws NullPointerException.
        viewer.setImages((ImageMapList) getArguments().getParcelable("imageMapList"), 1, null);
        // Once laid out, the row first opens at the image at "position"; a recreated view keeps
        // its own scroll.
        if (savedInstanceState == null) {
            viewer.post(new Runnable() {
                @Override
                public void run() {
                    viewer.scrollToImage(getArguments().getInt("position"));
                }
            });
        }
        return view;
    }
}
