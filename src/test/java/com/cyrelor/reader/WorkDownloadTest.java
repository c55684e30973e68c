/*
 * Checks WorkActivity's download controls for one free work through the files under content/<id>
 * in the files directory and the status WorkContentStore keeps per id. setUp starts the test
 * server and taps read once, so each test begins with that download requested. The store is a
 * singleton shared by all tests, so the test that leaves a download pending cancels it itself.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.cyrelor.base.asset.AssetDecryptor;
import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.asset.WorkContentStore;
import com.tsunamituna.reader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The work page's read button downloads a free work from the server into files/content, or cancels it; Remove deletes it. */
@RunWith(RobolectricTestRunner.class)
public class WorkDownloadTest {
    private static final String WORK = "w-0a01";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // The activity's read button has now been tapped once, so one more click in
        // secondTapCancelsDownload is the second tap.
        activity = TestSupport.tapRead(WORK).get();
    }

    @Test
    public void readButtonDownloadsFreeWork() throws Exception {
        TestSupport.awaitDownload(WORK);
        File dir = new File(activity.getFilesDir(), "content/" + WORK);
        assertTrue(new File(dir, "work.json").exists());
        // index.json is stored encrypted, so it is decrypted and read as UTF-8 before the search.
        String index = new String(AssetDecryptor.decrypt(new FileInputStream(new File(dir, "index.json"))).readAllBytes(),
                StandardCharsets.UTF_8);
        assertTrue(index, index.contains("\"firstPage\":\"p1\""));
    }

    @Test
    public void changedScriptUrlKeepsTheNewDownload() throws Exception {
        // Two script addresses that answer nothing until closed, as a slow server does.
        try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(0)) {
            // accept() waits at most 10 s, so a first request that never comes fails the test
            // instead of hanging it.
            first.setSoTimeout(10000);
            WorkContentStore store = WorkContentStore.getInstance();
            store.download("w-0b01", "http://127.0.0.1:" + first.getLocalPort() + "/content/w-0b01/1/index.json");
            // Keeping this connection open and unanswered stalls the first download; second is
            // never accepted, so the replacement stalls too.
            Socket stalled = first.accept();
            AssetProvider.LoadStatus updated = store.download("w-0b01",
                    "http://127.0.0.1:" + second.getLocalPort() + "/content/w-0b01/2/index.json");
            // The replaced download ends late, when its script request fails.
            stalled.close();
            first.close();
            // If the failing first download still wrote the id's status when it ended, assertSame
            // fails.
            TestSupport.settle(1000);
            assertSame(updated, store.getStatus("w-0b01"));
            store.cancelDownload("w-0b01");
        }
    }

    @Test
    public void removeOffersDownloadAgain() throws Exception {
        TestSupport.awaitDownload(WORK);
        File dir = new File(activity.getFilesDir(), "content/" + WORK);
        TextView read = activity.findViewById(R.id.read);
        assertEquals("Read", read.getText().toString());
        activity.findViewById(R.id.remove).performClick();
        TestSupport.settle(300);
        assertFalse(dir.exists());
        assertEquals("Download", read.getText().toString());
        read.performClick();
        TestSupport.settle(300);
        assertNotNull(WorkContentStore.getInstance().getStatus(WORK));
    }

    @Test
    public void secondTapCancelsDownload() throws Exception {
        // Idles the main looper for up to 5 s until the tap from setUp has put a status in the
        // store.
        long end = System.currentTimeMillis() + 5000;
        while (WorkContentStore.getInstance().getStatus(WORK) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // This tap cancels the running download, after which neither a status nor a folder may
        // remain.
        activity.findViewById(R.id.read).performClick();
        TestSupport.settle(2000);
        assertNull(WorkContentStore.getInstance().getStatus(WORK));
        assertFalse(new File(activity.getFilesDir(), "content/" + WORK).exists());
    }
}
