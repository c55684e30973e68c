/*
 * A video player panel wraps a VideoView with a background and a loading spinner. bind points the
 * player at the first URL of a Video and wires the media controller and playback listeners. It
 * then shows the spinner until the player reports it is prepared. play and stop forward to the
 * VideoView and record analytics for the bound video. Visibility changes all pass through one fade
 * helper.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.models.Video;
import com.tsunamituna.reader.R;

public class VideoFragmentView extends FrameLayout {
    /**
     * LOADING shows the spinner over the video, and VIDEO hides it once playback is ready.
     */
    public enum PlaybackState {
        LOADING,
        VIDEO
    }

    private View backgroundView;
    public VideoView videoView;
    private View loadingSpinner;

    private Video video;

    public VideoFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(Video video,
                     MediaController mediaController,
                     MediaPlayer.OnCompletionListener completionListener) {
        // stop runs before video is replaced, so the closed event is recorded for the previously
        // bound video. On the first bind, videoView is still null and nothing is recorded.
        stop();

        this.video = video;

        // Views are looked up again on every bind. If the video view is missing, no player is set
        // up, but the loading state is still shown.
        backgroundView = findViewById(R.id.bg_view);
        videoView = (VideoView)findViewById(R.id.video_view);
        loadingSpinner = findViewById(R.id.loading_spinner);

        if (videoView != null) {
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.e("VideoFragmentView", "error = " + what + " : " + extra);
                    // Returning true marks the error as handled, so the player does not go on to
                    // call the completion listener for it.
                    return true;
                }
            });
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    setViewState(PlaybackState.VIDEO);
                }
            });
            videoView.setOnCompletionListener(completionListener);

            Uri uri = Uri.parse(video.getFirstUrl());
            videoView.setVideoURI(uri);
            videoView.requestFocus();
        }

        setViewState(PlaybackState.LOADING);
    }

    /**
     * Does nothing until a bind has found a video view.
     */
    public void stop() {
        if (videoView != null) {
            videoView.stopPlayback();
            Analytics.getInstance().trackVideoClosed(video.id);
        }
    }

    public void play() {
        if (videoView != null) {
            videoView.start();
            Analytics.getInstance().trackVideoPlay(video.id);
        }
    }

    public boolean isPlaying() {
        return ((videoView != null) && videoView.isPlaying());
    }

    private void setViewState(PlaybackState playbackState) {
        switch (playbackState) {
            case LOADING: {
                setViewVisible(backgroundView, true);
                setViewVisible(videoView, true);
                setViewVisible(loadingSpinner, true);
                break;
            }
            case VIDEO: {
                setViewVisible(backgroundView, true);
                setViewVisible(videoView, true);
                setViewVisible(loadingSpinner, false);
                break;
            }
        }
    }

    private void setViewVisible(View view, boolean vis) {
        if (view == null) {
            return;
        }

        // The fade animation starts before the visibility change. GONE means hidden views take no
        // layout space.
        Animation animation = AnimationUtils.loadAnimation(getContext(),
            vis ? android.R.anim.fade_in : android.R.anim.fade_out);
        view.startAnimation(animation);

        view.setVisibility(vis ? VISIBLE : GONE);
    }
}
