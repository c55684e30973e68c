package com.cyrelor.reader;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.cyrelor.reader.views.VideoFragmentView;
import com.tsunamituna.reader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A video deep link fetches the video from the server and plays an hls video in VideoFragment. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    private static AppCompatActivity open(String id) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("reader://video/" + id));
        AppCompatActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // The 2000 ms settle lets the video record arrive from the server before the fragment is
        // checked.
        TestSupport.settle(2000);
        return activity;
    }

    @Test
    public void deepLinkShowsHlsVideo() throws Exception {
        AppCompatActivity activity = open("v-trailer");
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.video);
        assertTrue(String.valueOf(fragment), fragment instanceof VideoFragment);
        // The shadow of the fragment view's videoView records the URI it was given and the last
        // playback call.
        ShadowVideoView player = shadowOf(((VideoFragmentView) activity.findViewById(R.id.video_fragment_view)).videoView);
        // The URI must end with the server's /media/trailer.m3u8 playlist, so the video was taken
        // from the fetched record.
        assertTrue(player.getVideoURIString(), player.getVideoURIString().endsWith("/media/trailer.m3u8"));
        // START means start() was called on the VideoView after the URI was set.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    @Test
    public void unknownVideoFinishes() throws Exception {
        // For an id the server does not know, the activity must finish instead of showing a
        // fragment.
        assertTrue(open("v-missing").isFinishing());
    }
}
