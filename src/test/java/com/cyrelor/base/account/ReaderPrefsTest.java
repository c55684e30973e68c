/*
 * Saves resume positions for two works in the shared ReaderPrefs instance. It then loads one of
 * them with loadLastRead and true, and checks that getLastRead is null for that work only.
 */
package com.cyrelor.base.account;

import com.cyrelor.reader.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The resume position: loading it to resume clears it for that work only. */
@RunWith(RobolectricTestRunner.class)
public class ReaderPrefsTest {

    @Test
    public void resumingClearsOnlyThatWorksPosition() throws Exception {
        TestSupport.startServer();
        ReaderPrefs prefs = ReaderPrefs.getInstance(RuntimeEnvironment.getApplication());
        prefs.saveLastRead("w-0a01", "p2", "p1", false);
        prefs.saveLastRead("w-0b01", "p1", null, true);

        // Passing true makes this load also clear the stored position for w-0a01, which the next
        // two lines check.
        assertEquals("p2", prefs.loadLastRead("w-0a01", true).pageId);
        assertNull(prefs.getLastRead("w-0a01"));
        assertEquals("p1", prefs.getLastRead("w-0b01").pageId);
    }
}
