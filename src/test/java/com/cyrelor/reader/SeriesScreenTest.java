package com.cyrelor.reader;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SeriesScreenTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void seriesShowsEpisodes() throws Exception {
        Intent intent = SeriesActivity.createIntent(RuntimeEnvironment.getApplication(), "s-harbour");
        Activity activity = Robolectric.buildActivity(SeriesActivity.class, intent).setup().get();
        TestSupport.settle(3000);
        List<String> texts = TestSupport.texts(activity.getWindow().getDecorView());
        System.out.println("TEXTS " + texts);
        assertTrue(texts.toString(), texts.contains("Star Harbour"));
    }
}
