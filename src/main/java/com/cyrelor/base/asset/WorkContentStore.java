package com.cyrelor.base.asset;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.cyrelor.base.Application;
import com.cyrelor.base.account.ReaderPrefs;
import com.cyrelor.base.account.SubscriptionStore;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.core.util.FileUtils;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.notifications.Notifications;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Singleton that serves work assets, either from a running ScriptDownloader or from the per-work
 * folder under files/content. At most two downloads are started at a time.
 */
public final class WorkContentStore implements AssetProvider {

	// -- Singleton --------------------------------------------------------------

	private static WorkContentStore instance;

	/**
	 * Synchronized so that concurrent first calls still share one store and one downloaders map.
	 */
	public static synchronized WorkContentStore getInstance() {
		if (instance == null)
			instance = new WorkContentStore();
		return instance;
	}


	// -- Properties -------------------------------------------------------------

	private final HashMap<String, ScriptDownloader> downloaders = new HashMap<String, ScriptDownloader>();


	// --

	private WorkContentStore() {
	}


	// -- Titles donwload management ---------------------------------------------

	public synchronized LoadStatus download(final String workId, final String scriptUrl) {
		// There is at most one downloader per workId. The same URL returns the running progress. A
		// new URL cancels the old downloader, and put below then replaces it in the map.
		ScriptDownloader dl = downloaders.get(workId);
		if (dl != null) {
			if (scriptUrl.equals(dl.scriptUrl))
				return dl.progress;

			// the url changed
			dl.cancel();
		}

		// no matching download in progress, start a new one
		File workDirectory = null;
		// If the content folder cannot be created, the downloader is still built, with a null work
		// directory.
		try {
			workDirectory = getWorkDirectory(workId);
		} catch (IOException ioe) {
		}

		// These callbacks run outside this method's lock, so each one takes the store's monitor
		// before touching downloaders.
		dl = new ScriptDownloader(Application.getAppContext(), workId, scriptUrl, workDirectory, new ScriptDownloader.DownloadListener() {
			@Override
			public File moveDirectory(File temporaryDirectory) throws IOException {
				Log.i(TAG, "onComplete: workId=" + workId);
				// The files are moved into the work folder before the entry is removed. getStatus
				// therefore reports the downloader's progress until the folder exists, then
				// COMPLETE, never null in between.
				onDownloadComplete(workId, scriptUrl, temporaryDirectory);
				synchronized (WorkContentStore.this) {
					downloaders.remove(workId);
				}
				// Removing a finished entry frees a slot, so the next queued download starts here.
				startQueuedDownloads();
				return getWorkDirectory(workId);
			}

			@Override
			public void onFinished() {
				synchronized (WorkContentStore.this) {
					// A downloader replaced for a new URL may finish late; it leaves its successor's
					// entry in place.
					ScriptDownloader current = downloaders.get(workId);
					if (current != null && scriptUrl.equals(current.scriptUrl))
						downloaders.remove(workId);
				}
				startQueuedDownloads();
			}
		});
		// Registering before startQueuedDownloads lets the new download take a free slot at once. Otherwise it
		// waits in the queue until another one ends.
		downloaders.put(workId, dl);
		startQueuedDownloads();

		// Starting a download also marks the work as read.
		ReaderPrefs.getInstance(Application.getAppContext()).addRead(workId);
		return dl.progress;
	}

	/**
	 * Starts unstarted downloaders until two are running. Example: 3 entries, 1 started gives 2
	 * queued and 1 slot, so one more starts. With 2 or more running the loop never runs. HashMap
	 * order decides which queued one goes first.
	 */
	private synchronized void startQueuedDownloads() {
		final int activeDownloads = downloaders.size();
		if (activeDownloads == 0)
			return;

		final LinkedList<ScriptDownloader> queue = new LinkedList<ScriptDownloader>();
		for (final ScriptDownloader dl : downloaders.values()) {
			if (! dl.isStarted())
				queue.add(dl);
		}

		final int runningDownloads = activeDownloads - queue.size();
		final int availableSlots = 2 - runningDownloads;

		for (int i = availableSlots; i > 0 && queue.size() > 0; i--) {
			queue.pop().start();
		}
	}

	/**
	 * This does not remove the entry. Only the listener callbacks, or a replacement in download(),
	 * take it out of the map.
	 */
	public synchronized void cancelDownload(String workId) {
		ScriptDownloader dl = downloaders.get(workId);
		if (dl != null)
			dl.cancel();
	}


	// -- Content management -----------------------------------------------------

	public void deleteSeries(Series series) {
		for (Work w : CollectionUtils.orEmpty(series.works))
			deleteWork(w.id);
	}

	/**
	 * The notification and analytics calls come first, so they happen even if the files cannot be
	 * removed. Returns false only when an IOException is thrown.
	 */
	public boolean deleteWork(String workId) {
        Notifications.getInstance().cancelNotification(Application.getAppContext(), workId);
		Analytics.getInstance().trackWorkDeletedEvent(workId);

		try {
			File contentDirectory = getWorkDirectory(workId);
			FileUtils.deleteRecursively(contentDirectory);

            if (Application.properties.isDownloadOnly()) {
                // In download-only builds the subscription row goes with the files. A null store
                // skips that step.
                SubscriptionStore subscriptionStore = ((Application)Application.getAppContext()).getSubscriptions();
                if (subscriptionStore != null) {
                    subscriptionStore.unsubscribeWork(workId);
                }
            }
			return true;
		} catch (IOException ioe) {
			Log.e(TAG, "deleteWork: failed to delete workId=" + workId);
		}

		return false;
	}

	/**
	 * The old copy is deleted first because renameTo will not replace a non-empty folder. The
	 * completion notice is sent only after the rename succeeds.
	 */
	private void onDownloadComplete(final String workId, final String scriptUrl, final File downloadDirectory) throws IOException {
		Log.d(TAG, "onDownloadComplete: workId=" + workId);

		File workDirectory = getWorkDirectory(workId);
		FileUtils.deleteRecursively(workDirectory);
		if (! downloadDirectory.renameTo(workDirectory))
			throw new IOException("failed to rename downloadDirectory to workDirectory");

        Notifications.getInstance().notifyDownloadComplete(Application.getAppContext(), workId);
	}

	/**
	 * Creates files/content on first use. If mkdirs fails, this throws, and every caller treats
	 * that as a failed lookup.
	 */
	private File getContentDirectory() throws IOException {
		File contentDirectory = new File(Application.getAppContext().getFilesDir(), "content");
		if ( !contentDirectory.exists()) {
			Log.i(TAG, "getContentDirectory: creating=" + contentDirectory);
			if (!contentDirectory.mkdirs()) {
				Log.e(TAG, "getContentDirectory: failed to create=" + contentDirectory);
				throw new IOException("failed to create content directory");
			}
		}
		return contentDirectory;
	}

	/**
	 * The workId is used unchanged as the folder name.
	 */
	private File getWorkDirectory(String workId) throws IOException {
		return new File(getContentDirectory(), workId);
	}

	@Override
	public synchronized LoadStatus getStatus(String workId) {
		ScriptDownloader downloader = downloaders.get(workId);
		if (downloader != null)
			return downloader.progress;

		try {
			File workDirectory = getWorkDirectory(workId);
			if (workDirectory.exists())
				return LoadStatus.COMPLETE;
		} catch (IOException ioe) {
			Log.e(TAG, "getStatus: failed", ioe);
		}

		return null;
	}

	@Override
	public InputStream open(final String workId) throws IOException {
		return open(workId, "index.json");
	}

	@Override
	public InputStream open(final String workId, final String path) throws IOException {
		// The map is read under the lock, but the stream is opened outside it, so slow I/O does
		// not block other store calls.
		ScriptDownloader downloader;
		synchronized (this) {
			downloader = downloaders.get(workId);
		}

		if (downloader != null) {
			try {
				final InputStream inputStream = downloader.openAsset(path);
				return AssetDecryptor.decrypt(inputStream);
			} catch (IOException ioe) {
				// can't open the file from the downloader, fall back to the work directory
				Log.i(TAG, "getAsset: have downloader, get from it failed", ioe);
			}
		}

		// open the file from the work directory
		File workDirectory = getWorkDirectory(workId);
		File workFile = new File(workDirectory, path);
		final InputStream inputStream = new FileInputStream(workFile);
		return AssetDecryptor.decrypt(inputStream);
	}

	/**
	 * @param workId the work id
	 * @param path the asset path inside the work
	 * @return input stream from asset, if the work is downloading the download script will be
	 *   used to open the asset, otherwise the asset will be loaded from the downloaded asset.
	 *   No attempt to decrypt will be made.
	 * @throws IOException if the asset cannot be opened
	 */
	private InputStream getPlainAsset(final String workId, final String path) throws IOException {
		ScriptDownloader downloader;
		synchronized (this) {
			downloader = downloaders.get(workId);
		}

		if (downloader != null) {
			try {
				return downloader.openAsset(path);
			} catch (IOException ioe) {
				// can't open the file from the downloader, fall back to the work directory
				Log.i(TAG, "getPlainAsset: have downloader, get from it failed", ioe);
			}
		}

		// open the file from the work directory
		File workDirectory = getWorkDirectory(workId);
		File workFile = new File(workDirectory, path);
		return new FileInputStream(workFile);
	}

	/**
	 * Looks only in the work folder, never at a running download. Returns null when the file is
	 * absent or the folder cannot be resolved.
	 */
	public File getAssetFile(String workId, String path) {
		try {
			File workDirectory = getWorkDirectory(workId);
			File assetFile = new File(workDirectory, path);
			if (assetFile.exists())
				return assetFile;
		} catch (IOException ioe) {
			Log.e(TAG, "getAssetFile: failed", ioe);
		}

		return null;
	}

	public Work loadWork(final String workId) throws IOException {
		InputStreamReader isr = null;
		try {
			// work.json is read without AssetDecryptor, as plain JSON. Errors from close are
			// ignored.
			isr = new InputStreamReader(getPlainAsset(workId, "work.json"));
			Gson gson = new Gson();
			return gson.fromJson(isr, Work.class);
		} catch (JsonParseException e) {
			throw new IOException("failed to parse work.json", e);
		} finally {
			if (isr != null)
				try {
					isr.close();
				} catch (IOException ignored) {
				}
		}
	}

	public InputStream getCoverLandscape(String workId) throws IOException {
		return getPlainAsset(workId, "cover_landscape.jpg");
	}


	// -- Data for Works on Device -----------------------------------------------

	public LinkedList<Work> getWorksOnDevice() {
		// Only folders whose name starts with "w-" count, and an unreadable work.json skips that
		// folder. Returns null when the content folder cannot be created.
		final LinkedList<Work> result = new LinkedList<Work>();

		try {
			File contentDirectory = getContentDirectory();
			File[] files = contentDirectory.listFiles();
			if (files != null) {
				for (File workDirectory : files) {
					if (workDirectory.getName().startsWith("w-") && workDirectory.isDirectory()) {
						File workFile = new File(workDirectory, "work.json");
						Work work = readWorkFile(workFile);
						if (work != null)
							result.add(work);
					}
				}
			}

			// Completed downloads still in the map are included as well.
			synchronized (this) {
				for (Map.Entry<String, ScriptDownloader> entry : downloaders.entrySet()) {
					ScriptDownloader dl = entry.getValue();
					if (dl.progress.isComplete()) {
						result.add(dl.work);
					}
				}
			}

		} catch (IOException ioe) {
			Log.e(TAG, "getWorksOnDevice: failed", ioe);
			return null;
		}

		return result;
	}

    public LinkedList<Work> getSubscribedWorksOnDevice() {
        final LinkedList<Work> result = new LinkedList<Work>();

        try {
            File contentDirectory = getContentDirectory();
            File[] files = contentDirectory.listFiles();
            if (files != null) {
                for (File workDirectory : files) {
                    if (workDirectory.getName().startsWith("w-") && workDirectory.isDirectory()) {
                        File workFile = new File(workDirectory, "work.json");
                        Work work = readWorkFile(workFile);
                        if (work != null ) {
                            // Keeps only works whose subscriptions list is not empty.
                            if (!(work.subscriptions.isEmpty())) {
                                result.add(work);
                            }
                        }
                    }
                }
            }

            synchronized (this) {
                for (Map.Entry<String, ScriptDownloader> entry : downloaders.entrySet()) {
                    ScriptDownloader dl = entry.getValue();
                    if (dl.progress.isComplete()) {
                        result.add(dl.work);
                    }
                }
            }

        } catch (IOException ioe) {
            Log.e(TAG, "getWorksOnDevice: failed", ioe);
            // Unlike getWorksOnDevice, a failure returns the works gathered so far, possibly none,
            // instead of null.
            return result;
        }

        return result;
    }

	/**
	 * Read the work.json file associated with a work into a Work object.
	 * @param workFile a file pointing at work.json
	 * @return the Work, or null if could not read the work.json content
	 */
	public static Work readWorkFile(File workFile) {
		// Any IOException or malformed JSON is logged and turns into a null result. The reader is
		// always closed.
		InputStreamReader isr = null;
		try {
			final FileInputStream fis = new FileInputStream(workFile);
			isr = new InputStreamReader(fis);
			final Gson gson = new Gson();
			return gson.fromJson(isr, Work.class);
		} catch (IOException | JsonParseException ioe) {
			Log.e(TAG, "failed to load work data", ioe);
		} finally {
			if (isr != null)
				try {
					isr.close();
				} catch (IOException ignored) {
				}
		}

		return null;
	}

	// --

	private static final String TAG = "ScriptProvider";
}
