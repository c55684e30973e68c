/*
 * Plays a Video that arrives in one of two ways. A VIEW intent supplies a video ID as the first
 * path segment of its URI, and the video is fetched through the ApiClient. Otherwise newIntent has
 * placed a Video parcel in the intent. Both paths end in showVideo, which records analytics and
 * branches on the video type. It embeds a VideoFragment for "hls" and hands "youtube" videos to an
 * external app; results with request code 42 are forwarded to the embedded fragment.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.Video;
import com.tsunamituna.reader.R;

import java.security.InvalidParameterException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VideoActivity extends BaseActivity {

    private static final String TAG = VideoActivity.class.getName();

    private VideoFragment videoFragment;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        // Any intent that is not a VIEW with data, including one built by newIntent, falls through
        // to the parcel extra.
        if(Intent.ACTION_VIEW.equals(action) && data != null) {
            // get the video ID
            String videoId = data.getPathSegments().get(0);
            ApiClient apiClient = ApiFactory.getApiClient(this);
            // The fetch is asynchronous, so only the empty layout shows until success; on failure
            // the activity logs the error and closes.
            apiClient.video(videoId, new Callback<Video>() {
                @Override
                public void success(Video video, Response response) {
                    showVideo(video);
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(TAG, error.getMessage());
                    finish();
                }
            });
        } else {
            // If the extra is missing this is null, and showVideo throws.
            Video video = intent.getParcelableExtra("extra_video");
            showVideo(video);
        }
    }

    public static Intent newIntent(Context context, Video video) {
        Intent i = new Intent(context, VideoActivity.class);
        i.putExtra("extra_video", video);
        return i;
    }

    /**
     * Validates, then tracks, then dispatches, so nothing is tracked for a null video.
     */
    private void showVideo(Video video) {
        // ensure video is not null
        if(video == null) {
            throw new InvalidParameterException(
                    Video.class.getName() + " extra cannot be null");
        }

        FragmentManager fm = getSupportFragmentManager();

        // Analytics
        Analytics.getInstance().trackVideoBrowse(video.id);

        switch(video.videoType) {
        case "hls":
            // Kept in a field so onActivityResult can forward to it; it stays null on the youtube
            // branch.
            videoFragment = VideoFragment.newInstance(video);
            fm.beginTransaction()
                    .replace(R.id.video, videoFragment)
                    .commit();
            break;
        case "youtube":
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("vnd.youtube:" + video.getYouTubeVideoIdFromUrl()));
            intent.putExtra("force_fullscreen", true);
            intent.putExtra("finish_on_ended", true);
            try {
                startActivity(intent);
                // Reached only when startActivity returns normally; when no app handles the intent
                // the toast is shown and this activity stays open.
                finish(); //we don't need to browse this video again
            } catch(ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.youtube_toast_message,
                        Toast.LENGTH_SHORT).show();
            }
            break;
        // Any type other than exactly "hls" or "youtube" throws; the match is case-sensitive, so
        // "HLS" also throws.
        default:
            throw new InvalidParameterException(
                    Video.class.getName() + " Invalid video type: " + video.videoType);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Other codes, or code 42 while no fragment exists, go to the default handling.
        if(requestCode == 42 &&
                videoFragment != null) {
            videoFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
