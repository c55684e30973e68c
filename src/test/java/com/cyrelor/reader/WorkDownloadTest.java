package com.cyrelor.reader;

import android.app.Activity;

import com.cyrelor.base.asset.AssetDecryptor;
import com.cyrelor.reader.views.WorkHeaderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;

/** J17: the work page's read button downloads a free work from the server into files/content. */
@RunWith(RobolectricTestRunner.class)
public class WorkDownloadTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void readButtonDownloadsFreeWork() throws Exception {
        Activity activity = Robolectric.buildActivity(WorkActivity.class,
                WorkActivity.newIntent(org.robolectric.RuntimeEnvironment.getApplication(), "w-harbour-1")).setup().get();
        TestSupport.settle(3000);
        activity.findViewById(R.id.read).performClick();
        File dir = new File(activity.getFilesDir(), "content/w-harbour-1");
        long end = System.currentTimeMillis() + 8000;
        while (!new File(dir, "p3.png").exists() && System.currentTimeMillis() < end) TestSupport.settle(200);
        assertTrue(new File(dir, "work.json").exists());
        String index = new String(AssetDecryptor.decrypt(new FileInputStream(new File(dir, "index.json"))).readAllBytes(),
                StandardCharsets.UTF_8);
        assertTrue(index, index.contains("\"firstPage\":\"p1\""));
    }
}
