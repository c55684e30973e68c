package com.cyrelor.base.account;

import com.cyrelor.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.LinkedList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Resume position, the read list that gates the reader, and the link history. */
@RunWith(RobolectricTestRunner.class)
public class ReaderPrefsTest {
    private ReaderPrefs prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        prefs = ReaderPrefs.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void lastReadIsKeptPerWorkAndClearedWhenResumed() {
        prefs.saveLastRead("w-0a01", "p2", "Page 2", false);
        prefs.saveLastRead("w-0b01", "p1", "Page 1", true);
        assertEquals("p2", prefs.getLastRead("w-0a01").pageId);
        assertFalse(prefs.getLastRead("w-0a01").completed);
        assertTrue(prefs.getLastRead("w-0b01").completed);

        assertEquals("Page 2", prefs.loadLastRead("w-0a01", true).pageTitle);
        assertNull(prefs.getLastRead("w-0a01"));
        assertEquals("p1", prefs.getLastRead("w-0b01").pageId);
    }

    @Test
    public void readListAndLinkHistory() {
        prefs.addRead("w-0a01");
        assertTrue(prefs.hasRead("w-0a01"));
        assertFalse(prefs.hasRead("w-0a02"));

        prefs.saveLinkedPages("w-0a01", new LinkedList<>(Arrays.asList("p1", "p4")));
        assertEquals(Arrays.asList("p1", "p4"), prefs.loadLinkedPages("w-0a01").pages);
        prefs.saveLinkedPages("w-0a01", new LinkedList<String>());
        assertNull(prefs.loadLinkedPages("w-0a01"));
    }
}
