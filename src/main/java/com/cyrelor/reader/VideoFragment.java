/*
 * Plays one Video in a VideoFragmentView and closes the host activity when playback completes. The
 * video comes from the arguments written by newInstance, or after recreation from the state saved
 * under the same "video" key. The view is bound to the video, a MediaController and this fragment
 * once the activity exists, and again on every resume. On resume playback is also started if it is
 * not already running, and onDestroy stops it.
 */
package com.cyrelor.reader;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.cyrelor.base.net.models.Video;
import com.cyrelor.reader.views.VideoFragmentView;
import com.tsunamituna.reader.R;

public class VideoFragment extends Fragment implements MediaPlayer.OnCompletionListener {

    private VideoFragmentView videoView;
    /**
     * Filled in onActivityCreated and written back in onSaveInstanceState.
     */
    public Video video;
    private MediaController mediaController;

    public static VideoFragment newInstance(Video v) {
        VideoFragment videoFragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putParcelable("video", v);
        videoFragment.setArguments(args);
        return videoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_video, container, false);

        videoView = (VideoFragmentView) v.findViewById(R.id.video_fragment_view);

        // Created once per fragment instance and kept across view recreations, so a new view is
        // bound to the same controller.
        if(mediaController == null)
            mediaController = new MediaController(getActivity());

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Saved state takes priority over the arguments, so the fragment restores what it last
        // saved.
        if(savedInstanceState != null) {
            video = savedInstanceState.getParcelable("video");
        } else if(args != null) {
            video = args.getParcelable("video");
        }

        // All three must be present; otherwise binding waits for onResume.
        if(videoView != null && video != null && mediaController!=null) {
            videoView.bind(video, mediaController, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(videoView != null && mediaController != null) {
            // Rebinds on every resume, then starts playback only when the view reports it is not
            // already playing.
            videoView.bind(video, mediaController, this);
            resumePlayback();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(videoView != null) {
            // The view field may be null if no view was ever created.
            videoView.stop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("video", video);
    }

    private void resumePlayback() {
        if(!videoView.isPlaying()) {
            videoView.play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Ignores a completion that arrives after the fragment is detached, when getActivity would
        // return null.
        if(isAdded()) {
            getActivity().finish(); // Close the player when the video ends
        }
    }

}
