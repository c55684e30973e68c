/*
 * Keeps per-reader state in the private "ReaderData" preferences: a joined list of opened work
 * ids, one last-read position and one list of linked pages per work, one-shot notification flags,
 * and series records, plus JPEG snapshots under the app's files directory. Each record type builds
 * its key by appending an id to one of the prefix constants. The nested classes read their own
 * entry from the preferences, or write it through an editor passed in. Callers get the shared
 * instance from getInstance, and saves go out with apply.
 */
package com.cyrelor.base.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.cyrelor.base.core.util.StringHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

public class ReaderPrefs {

	// -- Singleton --------------------------------------------------------------

	private static ReaderPrefs instance;

	/**
	 * Lazily creates the single instance under the class lock; the context of the first call picks
	 * the preferences file and later contexts are ignored.
	 */
	public static synchronized ReaderPrefs getInstance(Context context) {
		if (instance == null)
			instance = new ReaderPrefs(context);
		return instance;
	}


	// -- Data classes -----------------------------------------------------------

	/**
	 * Stores the last page read for a work and the last update time of the data.
	 */
	public static final class ReadPosition implements Comparable {
		public final String workId;
		public String pageId;
		public String fromPageId;
		public boolean completed;
		/**
		 * Milliseconds since the epoch, set by saveLastRead from System.currentTimeMillis.
		 */
		public long timestamp;

		private ReadPosition(String workId) {
			this.workId = workId;
		}

		private ReadPosition(String workId, String pageId, String fromPageId, boolean completed, long timestamp) {
			this.workId = workId;
			this.pageId = pageId;
			this.fromPageId = fromPageId;
			this.completed = completed;
			this.timestamp = timestamp;
		}

		private String key() {
			return PREF_LAST_READ_PAGE + workId;
		}

		/**
		 * The stored form is "pageId:fromPageId:completed:timestamp", e.g. "p12:p11:1:42". Any
		 * other field count reads as absent, so a ':' inside either id makes the position
		 * unreadable. The literal "null" becomes null.
		 */
		private boolean load(SharedPreferences prefs) {
			final String prefsData = prefs.getString(key(), null);
			if (prefsData == null)
				return false;

			final String[] split = prefsData.split(":");
			if (split.length != 4)
				return false;

			this.pageId = "null".equals(split[0]) ? null : split[0];
			this.fromPageId = "null".equals(split[1]) ? null : split[1];
			// A non-numeric third or fourth field throws NumberFormatException instead of
			// returning false.
			this.completed = Integer.parseInt(split[2]) == 1;
			this.timestamp = Long.parseLong(split[3]);
			return true;
		}

		private SharedPreferences.Editor save(SharedPreferences.Editor editor) {
			// A position without a page is never written, so saving it leaves any earlier entry
			// for the work untouched.
			if (this.pageId == null)
				return editor;

			// A null fromPageId is written as the text "null", which load turns back into null;
			// Locale.US keeps the digits ASCII whatever the device locale.
			final String prefsData = String.format(Locale.US, "%s:%s:%d:%d", pageId, fromPageId, completed ? 1 : 0, timestamp);
			return editor.putString(key(), prefsData);
		}

		public SharedPreferences.Editor clear(SharedPreferences.Editor editor) {
			return editor.remove(key());
		}

		/**
		 * Compares the other timestamp against this one, so sorting puts the newest first: with
		 * this at 10 and rp at 20 the result is 1 and this sorts after rp.
		 */
		public int compareByTime(ReadPosition rp) {
			return Long.compare(rp.timestamp, timestamp);
		}

		@Override
		public int compareTo(Object another) {
			ReadPosition rp = (ReadPosition) another;
			return compareByTime(rp);
		}
	}


	/**
	 * Keeps an ordered list of page ids per work, stored as one ';'-joined string.
	 */
	public static final class LinkedPages {
		private final String workId;
		public LinkedList<String> pages;

		public LinkedPages(String workId) {
			this.workId = workId;
			this.pages = new LinkedList<String>();
		}

		/**
		 * Keeps the caller's list object itself, so later changes to that list show up in what
		 * save writes.
		 */
		public LinkedPages(String workId, LinkedList<String> pages) {
			this.workId = workId;
			this.pages = pages;
		}

		private String key() {
			return PREF_LINKED_FROM_PAGES + workId;
		}

		public boolean load(SharedPreferences prefs) {
			final String prefsData = prefs.getString(key(), null);
			if (prefsData == null)
				return false;

			// An empty stored string splits into one empty element, so the list then holds a
			// single "" rather than nothing; an id containing ';' comes back as two entries.
			final String[] split = prefsData.split(";");
			this.pages.clear();
			Collections.addAll(this.pages, split);
			return true;
		}

		public SharedPreferences.Editor save(SharedPreferences.Editor editor) {
			if (this.pages == null)
				return editor;

			final String data = StringHelper.join(this.pages, ';');
			// A null join result removes the key rather than storing an empty value.
			if (data != null)
				editor.putString(key(), data);
			else
				editor.remove(key());

			return editor;
		}
	}

	
	/**
	 * Series record read from one ';'-separated entry of exactly six fields.
	 */
	public static final class SeriesData {
		public String seriesId, name, slug, url, imageUrl, updatedAt;
		
		public SeriesData(String seriesId) {
			this.seriesId = seriesId;
		}
		
		private String key() {
			return PREF_SERIES_DATA + seriesId;
		}

		public boolean load(SharedPreferences prefs) {
			final String prefsData = prefs.getString(key(), null);
			if (prefsData == null)
				return false;

			final String[] split = prefsData.split(";");
			if (split.length != 6)
				return false;

			// The stored first field replaces the id the object was built with, and the text
			// "null" makes it null.
			this.seriesId = "null".equals(split[0]) ? null : split[0];
			this.name = "null".equals(split[1]) ? null : split[1];
			this.slug = "null".equals(split[2]) ? null : split[2];
			this.url = "null".equals(split[3]) ? null : split[3];
			this.imageUrl = "null".equals(split[4]) ? null : split[4];
			this.updatedAt = "null".equals(split[5]) ? null : split[5];
			return true;
		}
		
	}
	
	
	// -- Shortcuts and links ----------------------------------------------------
	
	public static final String PREF_LAST_READ_LIST = "p";
	public static final String PREF_LAST_READ_PAGE = "last_read_page:";
	public static final String PREF_LINKED_FROM_PAGES = "linked_from_pages:";
	public static final String PREF_FINISH_NOTIFIED = "finish_notify:";
	public static final String PREF_CONTINUE_SERIES = "continue_series_notify:";
	
	public static final String PREF_SERIES_DATA = "series_data:";


	// -- Properties -------------------------------------------------------------

	private final SharedPreferences prefs;


	// --

	private ReaderPrefs(Context context) {
		prefs = context.getSharedPreferences("ReaderData", Context.MODE_PRIVATE);
	}


	// -- Persisted data management ----------------------------------------------

	@SuppressLint("CommitPrefEdits")
	public synchronized void addRead(String workId) {
		// Synchronized with hasRead, so the read, check and write of the list cannot interleave
		// between threads using this instance.
		String pagelist = prefs.getString(PREF_LAST_READ_LIST, "");

		workId = StringHelper.substituteChars(workId);

		// Membership is a substring test on the whole joined string, so an id that already appears
		// inside a longer stored id counts as present and is not added.
		if (!pagelist.contains(workId)) {
			// New ids go in front: "" becomes "w-1;", then adding "w-2" gives "w-2;w-1;".
			pagelist = String.format("%s;%s", workId, pagelist);

			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(PREF_LAST_READ_LIST, pagelist).apply();
		}
	}

	public synchronized boolean hasRead(String title) {
        // The title goes through the same substitution as in addRead, so lookup and stored form
        // match.
        title = StringHelper.substituteChars(title);

		String pagelist = prefs.getString(PREF_LAST_READ_LIST, "");
		return pagelist.contains(title);
	}

	@SuppressLint("CommitPrefEdits")
	public void saveLastRead(String workId, String pageId, String fromPageId, boolean completed) {
		final ReadPosition position = new ReadPosition(workId, pageId, fromPageId, completed, System.currentTimeMillis());
		SharedPreferences.Editor editor = prefs.edit();
		position.save(editor).apply();
	}

	public ReadPosition getLastRead(String workId) {
		return loadLastRead(workId, false);
	}

	/**
	 * Load from the persisted store the last read information for a comic.
	 * @param workId work id
	 * @param cleanAfterLoad true to remove the data from persistence after loading it
	 * @return last read information, null if not present
	 */
	@SuppressLint("CommitPrefEdits")
	public ReadPosition loadLastRead(String workId, boolean cleanAfterLoad) {
		final ReadPosition position = new ReadPosition(workId);
		final boolean result = position.load(prefs);
		if (result) {
			// Removal is requested only when a position was found.
			if (cleanAfterLoad)
				position.clear(prefs.edit()).apply();
			return position;
		}
		return null;
	}

	@SuppressLint("CommitPrefEdits")
	public void saveLinkedPages(String workId, LinkedList<String> pages) {
		LinkedPages linkedPages = new LinkedPages(workId, pages);
		SharedPreferences.Editor edit = prefs.edit();
		linkedPages.save(edit).apply();
	}

	public LinkedPages loadLinkedPages(String workId) {
		LinkedPages linkedPages = new LinkedPages(workId);
		if (linkedPages.load(prefs))
			return linkedPages;
		return null;
	}

	/**
	 * Wether we should notify the user that a comic is finished.
	 * @param workId work id
	 * @param setNotified mark that the notification has been seen
	 * @return true if a notification should be sent
	 */
	public boolean shouldNotifyFinish(final String workId, boolean setNotified) {
		final String key = PREF_FINISH_NOTIFIED + workId;
		// An absent flag reads as true, meaning not yet notified.
		final boolean neverNotified = prefs.getBoolean(key, true);
		if (neverNotified) {
			// The flag is cleared before the position is checked, so a call with setNotified true
			// uses up the notification even when it returns false; with no saved position it
			// returns false and every later call also returns false.
			if (setNotified)
				prefs.edit().putBoolean(key, false).apply();
			final ReaderPrefs.ReadPosition rp = getLastRead(workId);
			return rp != null && !rp.completed;
		} else {
			return false;
		}
	}

	/**
	 * Whether we should notify the user that a page has finished and that
	 * a new chapter is available
	 * @param workId work id
	 * @param nextWorkId the work id of the newt chapter available
	 * @param setNotified mark that the notification has been seen
	 * @return true if the alert should be shown
	 */
	public boolean shouldNotifyContinue(final String workId, final String nextWorkId, boolean setNotified) {
		final String key = PREF_CONTINUE_SERIES + workId;
		final ReaderPrefs.ReadPosition rp = getLastRead(workId);
		// Needs all of: flag still unset, this work's position saved and completed, and no
		// position saved for the next work; the flag is cleared only when the result is true.
		if (prefs.getBoolean(key, true) && rp != null && rp.completed && getLastRead(nextWorkId) == null) {
			if (setNotified)
				prefs.edit().putBoolean(key, false).apply();
			return true;
		}
		return false;
	}


	// -- Screen capture management ----------------------------------------------

	private File getSnapshotFile(Context context, String workId) throws IOException {
		// Creates the snapshots folder on first use and throws if that fails; each work's snapshot
		// is "<workId>.jpg" there, overwritten on every save.
		File snapshotsDirectory = new File(context.getFilesDir(), "snapshots");
		if (!snapshotsDirectory.exists()) {
			Log.i(TAG, "getSnapshotFile: creating=" + snapshotsDirectory);
			if (!snapshotsDirectory.mkdirs()) {
				Log.e(TAG, "getContentDirectory: failed to create=" + snapshotsDirectory);
				throw new IOException("failed to create snapshots directory");
			}
		}
		return new File(snapshotsDirectory, String.format("%s.jpg", workId));
	}

	public void saveSnapshot(Context context, String workId, Bitmap snapshot) {
		if (snapshot == null)
			return;

		BufferedOutputStream bos = null;
		FileOutputStream fos = null;

		File snapshotFile = null;
		try {
			snapshotFile = getSnapshotFile(context, workId);
			fos = new FileOutputStream(snapshotFile);
			bos = new BufferedOutputStream(fos);
			// JPEG at quality 75 through a buffer; flush pushes the buffered bytes to the file
			// before the streams close.
			snapshot.compress(Bitmap.CompressFormat.JPEG, 75, bos);
			bos.flush();
		} catch (IOException ioe) {
			Log.e(TAG, "setSnapshot: failed", ioe);
			// A failed write removes the partial file, so no half-written snapshot stays behind
			// for the work.
			if (snapshotFile != null)
				snapshotFile.delete();
		} finally {
			// Closing bos also closes fos; the separate close of fos covers the case where bos was
			// never created.
			if (bos != null)
				try { bos.close(); } catch (IOException ignored) { }
			if (fos != null)
				try { fos.close(); } catch (IOException ignored) { }
		}
	}
	
	
	// -- Series Data ------------------------------------------------------------
	
	public SeriesData getSeriesData(String seriesId) {
		// Null when no entry exists or it does not split into exactly six fields.
		SeriesData sd = new SeriesData(seriesId);
		if (sd.load(prefs))
			return sd;
		return null;
	}


	// -- Log tag ----------------------------------------------------------------

	private static final String TAG = "ReaderData";
}
