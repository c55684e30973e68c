/*
 * Downloads one work's script and every file it references into a fresh cache directory, then
 * hands that directory to a listener. A manager thread runs download(), which fetches the work
 * metadata through the API client and saves it with cover and share images. It then downloads and
 * decrypts the index, parses its pages, and queues page files and afterwards assets onto a
 * four-thread pool. Worker tasks share pendingCount: each success decrements it, and the task that
 * brings it to zero runs that phase's completion, so all pages finish before asset queueing
 * begins. Files already present under sourceDirectory are copied instead of fetched. Progress,
 * readiness and errors are published through a LoadStatus that observers read.
 */
package com.cyrelor.base.asset;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrelor.base.Application;
import com.cyrelor.base.account.SubscriptionStore;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.BestSizeFinder;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.core.util.FileUtils;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.SubscriptionItem;
import com.cyrelor.base.net.models.Work;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * One instance handles one work; start() can run only once because a Thread cannot be started
 * twice.
 */
public final class ScriptDownloader {
   
    /**
     * Used for the API request, thread names and every analytics event.
     */
    final String workId;
    public final String scriptUrl;
    /**
     * Everything up to and including the last slash of scriptUrl; page and asset paths are
     * appended to it.
     */
    public final String baseUrl;
    /**
     * Shared status read by external components, written by updateProgress and onError.
     */
    public final AssetProvider.LoadStatus progress;
    /**
     * Parsed from the saved work.json by saveWork; null until that step succeeds.
     */
    public Work work = null;
    
    /**
     * An interface for listening to important events during ScriptDownloader work. 
     */
    public static interface DownloadListener {

        /**
         * Move the tmp working directory to a new final location.
         * @param tmp the tmp working directory
         * @return the new final location for these files
         */
        public File moveDirectory(File tmp) throws IOException;

        /**
         * Called when cleanup tasks are finished or errors arise.  This can be
         * used to close/delete resources, unlock DBs, release locks, etc...
         */
        public void onFinished();
    };

    /**
     * One entry of the index's "pages" object. The sets are concurrent because worker threads
     * remove entries in downloadAsset while updateProgress reads their sizes.
     */
    private static final class Page {

        String id;
        String name;
        /**
         * Id of the following page, or null when the node has no non-null "next"; queueAssets
         * follows this chain from firstPage.
         */
        String next = null;
        /**
         * Relative path of a separate page file; null means the index already describes the page
         * fully and nothing is downloaded for it.
         */
        String src = null;
        final ConcurrentSkipListSet<String> previewImages;
        final ConcurrentSkipListSet<String> assets;

        Page() {
            previewImages = new ConcurrentSkipListSet<String>();
            assets = new ConcurrentSkipListSet<String>();
        }
    }

    /**
     * Run once, by whichever caller drops pendingCount to zero for the current phase.
     */
    private interface Completion {

        public void complete();
    }

    private final Context context;
    
    /**
     * Read through isStarted(); set only by start().
     */
    private boolean started = false;
    /**
     * Set by abort; checked between steps and inside tasks so that work already running stops
     * early.
     */
    private boolean cancelled = false;

    private final DownloadListener listener;

    private final File workingDirectory;
    private final File sourceDirectory;
    /**
     * Set from listener.moveDirectory in onComplete; openAsset falls back to it.
     */
    private File finalDirectory;
    private Thread managerThread;  // manager thread runs download()

    // tracking status/progress of work execution
    private AtomicInteger pendingCount; // pending pages/assets loading
    /**
     * Total queued assets; updateProgress divides by it, so it stays zero until the asset phase
     * starts.
     */
    private int assetCount; // for progress calc (started w/ asset download phase)
    
    // queue and thread pool to run download tasks
    private LinkedBlockingQueue<Runnable> taskQueue;
    /**
     * Tasks are added to taskQueue directly rather than through execute(), so
     * prestartAllCoreThreads must be called before any worker takes them.
     */
    private ThreadPoolExecutor executor;

    private String firstPage; // id of the first page to show reader on
    private HashMap<String, Page> pages; // page_id to Page
    
    private OkHttpClient httpClient;

    public ScriptDownloader(Context context, String workId, String scriptUrl, File sourceDirectory, DownloadListener listener) {
        this.context = context.getApplicationContext();
        // assets in the script may be contained in sub-paths
        this.workId = workId;
        this.scriptUrl = scriptUrl;
        // For example, a scriptUrl of "works/7/index.json" gives "works/7/".
        this.baseUrl = scriptUrl.substring(0, scriptUrl.lastIndexOf('/') + 1);
        this.listener = listener;
        this.progress = new AssetProvider.LoadStatus(0.0f, false);
        // A random name under the cache directory keeps the files of separate downloaders apart.
        this.workingDirectory = new File(context.getCacheDir(), UUID.randomUUID().toString());
        this.sourceDirectory = sourceDirectory;
        this.finalDirectory = null;

        // Started by start(); runs the whole chain without blocking the caller.
        this.managerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        });
        this.managerThread.setName(String.format(Locale.US, "manager-%s", workId));

        this.pendingCount = new AtomicInteger(0);
        this.taskQueue = new LinkedBlockingQueue<Runnable>();
        // Four fixed workers share the unbounded taskQueue, so any number of tasks can wait in
        // line.
        this.executor = new ThreadPoolExecutor(
                4/*corePoolSize*/,
                4/*maximumPoolSize*/,
                1/*keepAliveTime*/,
                TimeUnit.SECONDS/* keepAliveTimeUnits*/,
                this.taskQueue);
        final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        // Names workers as "worker-<workId>-NNNN", with NNNN a random number below 1000 padded to
        // four digits.
        this.executor.setThreadFactory(new ThreadFactory(){
            @Override
            public Thread newThread(Runnable r) {
                Thread t = defaultFactory.newThread(r);
                t.setName(String.format(Locale.US,
                        "worker-%s-%04d",
                        workId,
                        (int)(Math.random()*1000.0)));
                return t;
            }
        });

        this.firstPage = null;
        this.pages = new HashMap<String, Page>();
        Analytics.getInstance().trackWorkDownloadQueued(workId);
    }

    /**
     * Opens an asset from the working directory, falling back to the final
     * directory once the files have been moved there.
     */
    public synchronized InputStream openAsset(String asset) throws IOException {
        // Reads the whole file into memory. A missing file in the working directory falls back to
        // finalDirectory once it is set. Path checks in resolveInside throw a plain IOException,
        // which is not caught here. Synchronized with onComplete, so the working directory is
        // never read while it is being moved.
        RandomAccessFile f;
        try {
            File workingFile = resolveInside(workingDirectory, asset);
            f = new RandomAccessFile(workingFile, "r");
            byte[] b = new byte[(int)f.length()];
            f.readFully(b);
            return new ByteArrayInputStream(b);
        } catch( FileNotFoundException e) {
            if( this.finalDirectory!=null) {
                Log.d("ScriptDownloader", "getAsset: file not found in workingDirectory="+workingDirectory+", trying with finalDirectory="+finalDirectory);
                File finalFile = resolveInside(this.finalDirectory, asset);
                f = new RandomAccessFile(finalFile, "r");
                byte[] b = new byte[(int)f.length()];
                f.readFully(b);
                return new ByteArrayInputStream(b);
            } else {
                throw e;
            }
        }
    }

    /**
     * Can be used to tell if the start method was called.
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Starts the download of this Work.  A previous call to isStarted can be
     * used to ensure that this method is only called once.  Once called, the
     * current thread will kick off a thread to manage it's process.
     */
    public boolean start() {
        // The flag is set before the thread starts, so isStarted() is true right after this call.
        started = true;
        managerThread.start();
        Analytics.getInstance().trackWorkDownloadStarted(this.workId);
        return true;
    }

    /**
     * Cancels this work.  Pending tasks are dropped from the queue and the
     * cleanup runs on the calling thread.
     */
    public void cancel() {
        // Unlike errors, cancellation runs onCancel, and its cleanup, on the calling thread.
        abort(true);
        Analytics.getInstance().trackWorkDownloadCanceled(this.workId);
    }

    
    /**
     * Sets the flag and drops tasks still queued; tasks already running finish their current step
     * and then see the flag. onError passes false because it does its own cleanup.
     */
    private void abort( boolean cancel) {
        this.cancelled = true;
        if( this.taskQueue!=null) {
            this.taskQueue.clear();
        }
        if( cancel) {
            onCancel();
        }
    }
        
    /** this is called from the internal manager thread 
     */
    protected void download() {
        // STARTED alone gives a progress of 0.025.
        updateProgress(AssetProvider.LoadStatus.LoadState.STARTED);
        this.httpClient = new OkHttpClient();
        
        if (cancelled) {
            return;
        }
        // mkdirs returns false when the directory already exists as well as when creation fails;
        // both cases are reported as errors.
        if (!this.workingDirectory.mkdirs()) {
            Log.e("ScriptDownloader", "start: failed to create workingDirectory="+this.workingDirectory);
            onError(new IOException("failed to create tmp workingDirectory"));
            return;
        }

        if (cancelled) {
            return;
        }
        // The API call is asynchronous; success runs the chain saveWork, loadIndex, parsePages,
        // then queuePages, whose completion queues the assets, whose completion calls onComplete.
        ApiFactory.getApiClient(context).workRaw(this.workId, new Callback(){
            @Override
            public void success(Object o, Response r) {
                // The body object is cast to Response, and only that first argument is used.
                handleResponse((Response)o,r);
            }
                public void handleResponse(Response response, Response response2) {
                if (response.getStatus() != 200) {
                    onError(new Exception("failed to get work script"));
                    return;
                }

                updateProgress(AssetProvider.LoadStatus.LoadState.WORK);
                JsonNode indexNode = null;

                try {
                    // Each step runs only while not cancelled, so a cancel between steps stops the
                    // chain before the next one begins.
                    if (!cancelled) saveWork(response);
                    if (!cancelled) indexNode = loadIndex();
                    if (!cancelled) parsePages(indexNode);

                    // This completion runs on the worker whose page brought the count to zero, or
                    // inline when the last counted page has no src.
                    if (!cancelled) queuePages(new Completion(){
                        @Override
                        public void complete() {
                            try {
                                if (!cancelled) {
                                    queueAssets(new Completion() {
                                        @Override
                                        public void complete() {
                                            if (!cancelled) {
                                                onComplete();
                                            }
                                        }
                                    });
                                }
                            } catch (IOException ex) {
                                onError(ex);
                            }
                        }
                    });
                } catch (IOException ex) {
                    onError(ex);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                onError(error);
            }
        });
    }

    /**
     * Writes the work metadata to work.json, reads it back into work, then saves cover and share
     * images beside it. Any failure surfaces as IOException, so download's catch handles it.
     */
    private void saveWork(Response response) throws IOException {
        // retrieve the work script and save it to disk
        File workFile = new File(this.workingDirectory, "work.json");
        try {
            InputStream in = response.getBody().in();
            
            SubscriptionStore subscriptionStore = ((Application)context.getApplicationContext()).getSubscriptions();
            // Only with subscriptions enabled and an active subscription is the JSON rewritten;
            // otherwise the response body is copied byte for byte.
            if (Application.properties.isSubscriptionEnabled() && subscriptionStore.isSubscribed()) {
                // add in subscription entry to json,
                // rewrite entire json and create new InputStream
                Work _w = CollectionUtils.readWork(in);
                if (_w!=null && _w.paid) {
                    SubscriptionItem mfs = new SubscriptionItem("", "", "", "", "", "", "", "","","");
                    _w.subscriptions.add(mfs);
                }
                Gson gson = new GsonBuilder().create();
                in = new ByteArrayInputStream(gson.toJson(_w).getBytes(StandardCharsets.UTF_8));
            }

            writeStream(in, workFile);
        } catch (RetrofitError e) {
            throw new IOException("failed to get work data", e);
        }

        // Parsed back from disk so that work matches exactly what was saved.
        this.work = WorkContentStore.readWorkFile(workFile);
        if (this.work == null) {
            throw new IOException("failed to load/parse workFile");
        }

        // check for and load the cover images, saved as 'cover.jpg' and 'cover_landscape.jpg'
        if (this.work.cover != null) {
            // The ratio argument is 0.75 for cover.jpg and 16/9 for cover_landscape.jpg, both with
            // 2048.0; a null url skips that file.
            String url = BestSizeFinder.findBestSize(this.work.cover, 0.75d, 2048.0d);
            InputStream coverIn = null;
            if (url != null) {
                try {
                    Request coverRequest = new Request.Builder().url(url).build();
                    coverIn = httpClient.newCall(coverRequest).execute().body().byteStream();
                    writeStream(coverIn, new File(workingDirectory, "cover.jpg"));
                } finally {
                    if (coverIn != null) {
                        coverIn.close();
                    }
                }
            }
            url = BestSizeFinder.findBestSize(this.work.cover, 16d/9d, 2048.0d);
            if( url != null) {
                try {
                    Request coverRequest = new Request.Builder().url(url).build();
                    coverIn = httpClient.newCall(coverRequest).execute().body().byteStream();
                    writeStream(coverIn, new File(workingDirectory, "cover_landscape.jpg"));
                } finally {
                    if( coverIn!=null) {
                        coverIn.close();
                    }
                }
            }
        }

        //check for share image specifically
        if( this.work.previewImages !=null && this.work.previewImages.size()>0) {
            // Only the first preview image is used, and only its "480x480" entry; a missing entry
            // saves no share.jpg.
            Map<String,String> sizes = this.work.previewImages.get(0); 
            String imgUrl = sizes.get("480x480");
            if( imgUrl!=null) {
                InputStream shareIn = null;
                try {
                    Request imgRequest = new Request.Builder().url(imgUrl).build();
                    shareIn = httpClient.newCall(imgRequest).execute().body().byteStream();
                    writeStream(shareIn, new File(workingDirectory, "share.jpg"));
                } finally {
                    if( shareIn!=null) shareIn.close();
                }
            }
        }
    }

    /**
     * The index is saved to index.json exactly as downloaded and decrypted only while it is read
     * back for parsing.
     */
    private JsonNode loadIndex() throws IOException {
        // download the script/index JSON, then parse it from disk
        InputStream scriptIn = null;
        File scriptFile = new File(workingDirectory, "index.json");
        try {
            Request scriptRequest = new Request.Builder().url(this.scriptUrl).build();
            scriptIn = httpClient.newCall(scriptRequest).execute().body().byteStream();
            writeStream(scriptIn, scriptFile);
        } finally {
            if (scriptIn != null) {
                scriptIn.close();
            }
        }

        scriptIn = AssetDecryptor.decrypt(new FileInputStream(scriptFile));
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readTree(scriptIn);
    }

    private void parsePages(JsonNode rootNode) {
        updateProgress(AssetProvider.LoadStatus.LoadState.SCRIPT);
        this.firstPage = rootNode.path("firstPage").asText();
        // Each key of the "pages" object becomes the map key used by queueAssets and progress;
        // page.id comes separately from the node's own "id".
        Iterator<Map.Entry<String, JsonNode>> nodePages = rootNode.path("pages").fields();
        while (nodePages.hasNext()) {
            Map.Entry<String, JsonNode> entry = nodePages.next();
            String id = entry.getKey();
            JsonNode node = entry.getValue();

            Page page = new Page();
            this.pages.put(id, page);
            parsePage(page, node);
        }
        // Registers every page id with the status so that per-page readiness can be reported
        // later.
        this.progress.setPages(this.pages.keySet());
    }

    /**
     * Runs once with the index node and again in loadPage with the downloaded page file. The
     * second call overwrites id, name, next and src and adds to the two sets, which keep entries
     * from both calls.
     */
    private void parsePage(Page page, JsonNode node) {
        page.id = node.path("id").asText();
        page.name = node.path("name").asText();
        // hasNonNull makes both a missing key and JSON null give null rather than an empty string.
        page.next = node.hasNonNull("next") ? node.path("next").asText() : null;
        page.src = node.hasNonNull("src") ? node.path("src").asText() : null;
        // Iterating a missing node yields nothing, so a page without previewImages or elements
        // adds nothing.
        for (JsonNode previewImage : node.path("previewImages")) {
            page.previewImages.add(previewImage.path("src").asText());
        }
        for (JsonNode element : node.path("elements")) {
            collectAssets(page.assets, element);
        }
    }

    /**
     * Recursively adds the files an element needs, children first. For each element the 2x pair
     * wins. With src "a.png", alphaMask "m.png" and src2x "b.png", only "b.png" is added, since
     * the 2x branch adds only alphaMask2x. An object-valued src is read as cube faces and leaves
     * src null.
     */
    private void collectAssets(ConcurrentSkipListSet<String> assets, JsonNode element) {
        String src = null;
        String alphaMask = null;
        String src2x = null;
        String alphaMask2x = null;
        if (element.hasNonNull("src")) {
            JsonNode srcNode = element.path("src");
            if (!srcNode.isObject()) {
                src = srcNode.asText();
            } else {
                collectCubeFaces(assets, srcNode);
            }
        }
        if (element.hasNonNull("alphaMask")) {
            alphaMask = element.path("alphaMask").asText();
        }
        if (element.hasNonNull("src2x")) {
            src2x = element.path("src2x").asText();
        }
        if (element.hasNonNull("alphaMask2x")) {
            alphaMask2x = element.path("alphaMask2x").asText();
        }
        if (element.hasNonNull("children")) {
            JsonNode children = element.path("children");
            for (JsonNode child : children) {
                collectAssets(assets, child);
            }
        }
        if (src2x != null) {
            assets.add(src2x);
            if (alphaMask2x != null) {
                assets.add(alphaMask2x);
            }
        } else if (src != null) {
            assets.add(src);
            if (alphaMask != null) {
                assets.add(alphaMask);
            }
        }
        if (element.hasNonNull("sprite")) {
            collectSpriteFrames(assets, element);
        }
    }

    /**
     * Only faces with a non-null value are added; a node with three faces adds three paths.
     */
    private void collectCubeFaces(ConcurrentSkipListSet<String> assets, JsonNode srcNode) {
        String[] faces = new String[]{"up", "left", "front", "right", "back", "down"};
        for (String face : faces) {
            if (srcNode.hasNonNull(face)) {
                assets.add(srcNode.path(face).asText());
            }
        }

    }

    /**
     * The frames value must be an array, since the cast throws otherwise; frames without a
     * non-null src are skipped.
     */
    private void collectSpriteFrames(ConcurrentSkipListSet<String> assets, JsonNode element) {
        final JsonNode sprite = element.get("sprite");
        if (sprite.hasNonNull("frames")) {
            ArrayNode frames = (ArrayNode) sprite.get("frames");
            for (JsonNode frame : frames) {
                if (frame.hasNonNull("src")) {
                    JsonNode src = frame.get("src");
                    assets.add(src.asText());
                }
            }
        }
    }

    /**
     * pendingCount starts at the page count. Pages without src decrement it inline, and the others
     * are queued. Example: three pages, one with no src, drop the count to 2 inline; the second of
     * the two queued tasks to finish reaches 0 and runs the completion.
     */
    private void queuePages(final Completion completion) {
        this.pendingCount.set(pages.size());
        updateProgress(AssetProvider.LoadStatus.LoadState.PAGES);
        for (final Page page : pages.values()) {
            if (cancelled) {
                return;
            }
            if (page.src == null) {
                if (this.pendingCount.decrementAndGet() == 0) {
                    completion.complete();
                } else {
                    if (!cancelled) {
                        updateProgress(AssetProvider.LoadStatus.LoadState.PAGES);
                    }
                }
            } else {
                // Added straight to the queue; no worker runs it until prestartAllCoreThreads
                // below.
                taskQueue.add(new Runnable() {
                    @Override
                    public void run() {
                        // loadPage returns the count left after its own decrement, or -1 on error
                        // or cancel, so only the task that brings the count to zero runs the
                        // completion.
                        if (loadPage(page) == 0) {
                            completion.complete();
                        } else { // -1: Encountered an error processing the page. 
                            if (!cancelled) {
                                updateProgress(AssetProvider.LoadStatus.LoadState.PAGES);
                            }
                        }
                    }
                });
            }
        }
        // A cancel during the loop discards whatever was queued; otherwise the workers start and
        // drain the queue.
        if (cancelled) {
            taskQueue.clear();
        } else {
            executor.prestartAllCoreThreads();
        }
    }

    /**
     * Copies the page file from sourceDirectory when present and otherwise fetches baseUrl plus
     * src. It writes the file into the working directory, then decrypts it and merges its content
     * into the page. Returns the remaining count, or -1 after calling onError.
     */
    private int loadPage(Page page) {
        File pageFile;
        InputStream pageIn = null;
        try {
            // Both paths go through resolveInside, so a src that leads outside either directory
            // fails as an IOException.
            pageFile = resolveInside(workingDirectory, page.src);
            File sourcePageFile = resolveInside(sourceDirectory, page.src);
            if (sourcePageFile.exists()) {
                pageIn = new FileInputStream(sourcePageFile);
            } else {                
                Request scriptRequest = new Request.Builder().url(baseUrl + page.src).build();
                pageIn = httpClient.newCall(scriptRequest).execute().body().byteStream();
            }
            writeStream(pageIn, pageFile);
        } catch (IOException ex) {
            onError(ex);
            return -1;
        } finally {
            if (pageIn != null) {
                try {
                    pageIn.close();
                } catch (IOException ignored) {
                }
                pageIn = null;
            }
        }

        // Returning here skips the decrement, so a cancelled run never reaches the completion.
        if (cancelled) {
            return -1;
        }
        try {
            pageIn = new FileInputStream(pageFile);
            pageIn = AssetDecryptor.decrypt(pageIn);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readTree(pageIn);
            parsePage(page, rootNode);
            // The counter drops only after a successful parse, so the asset phase sees each page's
            // merged asset set.
            return pendingCount.decrementAndGet();
        } catch (IOException ex) {
            onError(ex);
            return -1;
        } finally {
            if (pageIn != null) {
                try {
                    pageIn.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Builds a duplicate-free download order: first every page's preview images, then assets of
     * the pages on the next-chain from firstPage, then assets of pages off that chain. The set
     * named previewImages holds every path already listed. Example: A (first, next B), B, and
     * unlinked C give all previews, then A's, B's and C's assets.
     */
    private void queueAssets(final Completion completion) throws IOException {
        Set<String> visited = new HashSet<String>();
        Set<String> previewImages = new HashSet<String>();
        LinkedList<String> assets = new LinkedList<String>();
        for (Page page : pages.values()) {
            for (String previewImage : page.previewImages) {
                if (!previewImages.contains(previewImage)) {
                    previewImages.add(previewImage);
                    assets.add(previewImage);
                }
            }
        }
        String id = this.firstPage;
        // The walk ends at a page whose next is null; visited records the chain so the next loop
        // can skip those pages.
        while (id != null) {
            visited.add(id);
            Page page = this.pages.get(id);
            for (String asset : page.assets) {
                if (!previewImages.contains(asset)) {
                    previewImages.add(asset);
                    assets.add(asset);
                }
            }
            id = page.next;
        }
        for (Map.Entry<String, Page> entry : this.pages.entrySet()) {
            if (entry != null && !visited.contains(entry.getKey())) {
                for (String asset : entry.getValue().assets) {
                    if (!previewImages.contains(asset)) {
                        previewImages.add(asset);
                        assets.add(asset);
                    }
                }
            }
        }

        if (cancelled) {
            return;
        }

        // Set before pendingCount so that updateProgress computes its fraction from matching
        // values.
        assetCount = assets.size(); // see updateProgress for usage
        this.pendingCount.set(assetCount);
        updateProgress(AssetProvider.LoadStatus.LoadState.ASSETS);
        for (final String assetId : assets) {
            this.taskQueue.add(new Runnable() {
                @Override
                public void run() {
                    // As with pages, only the task that brings the count to zero runs the
                    // completion, here onComplete.
                    if (downloadAsset(assetId) == 0) {
                        completion.complete();
                    } else { // -1: Encountered an error processing the asset. 
                        if (!cancelled) {
                            updateProgress(AssetProvider.LoadStatus.LoadState.ASSETS);
                        }
                    }
                }
            });
        }
        // A cancel while queueing drops the new tasks; the workers already exist from the page
        // phase.
        if (cancelled) {
            taskQueue.clear();
        } else if (assetCount == 0) {
            // No asset task will run to call it, so the completion runs here.
            completion.complete();
        } else {
            executor.prestartAllCoreThreads();
        }
    }

    /**
     * Copies an asset from sourceDirectory when present, otherwise fetches baseUrl plus the asset
     * path, and writes it under the working directory. Returns the remaining asset count, or -1
     * after onError.
     */
    public int downloadAsset(String assetId) {
        InputStream assetIn = null;
        try {
            File assetFile = resolveInside(workingDirectory, assetId);
            File sourceAssetFile = resolveInside(sourceDirectory, assetId);
            if (sourceAssetFile.exists()) {
                assetIn = new FileInputStream(sourceAssetFile);
            } else {
                Request assetRequest = new Request.Builder().url(baseUrl + assetId).build();
                assetIn = httpClient.newCall(assetRequest).execute().body().byteStream();
            }
            writeStream(assetIn, assetFile);
        } catch (IOException ex) {
            onError(ex);
            return -1;
        } finally {
            if (assetIn != null) {
                try {
                    assetIn.close();
                } catch (IOException ignored) {
                }
                assetIn = null;
            }
        }

        // The path is removed from every page's sets before the decrement, so a page whose sets
        // are empty has all its files on disk. updateProgress relies on this.
        for (Page page : this.pages.values()) {
            page.previewImages.remove(assetId);
            page.assets.remove(assetId);
        }
        return this.pendingCount.decrementAndGet();
    }

    /**
     * Resolves child under base and rejects any result whose canonical path lies outside base. The
     * added separator stops "/x/work" from matching "/x/workother". Example: base "/x/work" with
     * child "../y" resolves to "/x/y" and throws. A null base is checked against the current
     * directory.
     */
    private static File resolveInside(File base, String child) throws IOException {
        File file = new File(base, child);
        String basePath = (base != null ? base : new File("")).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("path outside of directory: " + child);
        }
        return file;
    }

    /**
     * Copies in to outputFile through a 32 KiB buffer and closes only the output; the caller
     * closes in. When cancelled it returns without creating the file.
     */
    private void writeStream(InputStream in, File outputFile) throws IOException {
        if (cancelled) {
            return;
        }
        // createNewFile fails when the file already exists, so writing the same path twice throws.
        // The dedup in queueAssets keeps asset paths distinct. A path in a sub-folder gets its
        // folders first.
        outputFile.getParentFile().mkdirs();
        if (!outputFile.createNewFile()) {
            throw new IOException("failed to create destination file");
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outputFile);
            byte[] bb = new byte[1024*32];
            for (int read = in.read(bb); read != -1; read = in.read(bb)) {
                out.write(bb, 0, read);
            }
        } catch (OutOfMemoryError ex) {
            Log.e( "ScriptDownloader", "writeStreamToFile: out of memory. handling, but probably going south", ex);
            throw new IOException("failed to write data to destination file");
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * shutdown lets running tasks finish but accepts no new ones; clearing the queue drops any
     * that never started.
     */
    private void cleanup() {
        executor.shutdown();

        this.managerThread = null;
        this.taskQueue.clear();

        try {
            FileUtils.deleteRecursively(this.workingDirectory);
        } catch (IOException ex) {
            Log.e( "ScriptDownloader", "cleanup: failed, workingDirectory="+workingDirectory);
        }
    }

    /**
     * Cases fall through, so each stage adds its share to those before it. STARTED gives 0.025,
     * WORK 0.05, SCRIPT 0.15, PAGES up to 0.3 and ASSETS up to 1.0. Example: ASSETS with 10 assets
     * and 4 pending gives 0.6*0.7 + 0.15 + 0.1 + 0.025 + 0.025 = 0.72.
     */
    protected void updateProgress(AssetProvider.LoadStatus.LoadState state) {
        // update the load status that external components can use
        progress.setState(state);

        float progressVal = 0.0f;
        switch (state) {
            case COMPLETE:
                progressVal = 1.0f;
                progress.setReady(true);
                break;
            case ASSETS:
                // With no assets the phase counts as fully done, which also avoids dividing by
                // zero.
                progressVal += (assetCount > 0 ? ((float)(assetCount - pendingCount.get()))/(assetCount) : 1.0f) * 0.7;
            case PAGES:
                int pageCount = pages.size();
                float ready = 1.0f;
                // Only in the PAGES state does the page fraction apply; later states count the
                // page share as full. Example: 4 pages with 1 pending gives 0.75*0.15 + 0.15 =
                // 0.2625.
                if (state == AssetProvider.LoadStatus.LoadState.PAGES && pageCount > 0) {
                    ready = ((float)(pageCount - pendingCount.get()))/(pageCount);
                }
                progressVal += ready * 0.15;
            case SCRIPT:
                progressVal += 0.1;
            case WORK:
                progressVal += 0.025;
            case STARTED:
                progressVal += 0.025;
                break;
            default:
                // States without a case, such as CANCELED, compute 0, but the check below keeps
                // the earlier value.
                progressVal = 0.0f;
        }

        // make sure no regression for progress value
        if (progressVal < progress.getProgress()) {
            progressVal = progress.getProgress();
        }
        progress.setProgress(progressVal);
        // The work counts as ready once every preview image and every asset of the first page is
        // on disk, so a reader can open before other pages finish. Each page is marked ready once
        // its own sets are empty.
        if (cancelled) {
            progress.setReady(false);
        } else if (state == AssetProvider.LoadStatus.LoadState.ASSETS) {
            boolean ready = true;
            for (Map.Entry<String, Page> entry : pages.entrySet()) {
                Page page = entry.getValue();
                boolean pagePending = page.previewImages.size() > 0 || page.assets.size() > 0;
                progress.setPageReady(entry.getKey(), !pagePending);
                if (page.previewImages.size() > 0 || (firstPage.equals(entry.getKey()) && page.assets.size() > 0)) {
                    ready = false;
                }
            }
            progress.setReady(ready);
        } else if (state == AssetProvider.LoadStatus.LoadState.COMPLETE) {
            for (String id : pages.keySet()) {
                progress.setPageReady(id, true);
            }
        }

        // signal to observers that loadStatus data has changed
        Log.v( "ScriptDownloader", "onProgress: progress="+progressVal+", ready="+progress.isReady());
        // Observers receive state, progress and readiness together after every change.
        progress.notifyObservers();
    }

    /**
     * Runs on whichever thread failed. It stops queued work, releases the listener, publishes the
     * error and deletes the working directory.
     */
    private void onError(Throwable ex) {
        Log.e( "ScriptDownloader", "onError:", ex);
        abort(false);
        if( listener!=null) listener.onFinished();

        // report the error. Observers can then determine how to react.
        progress.setError(ex);
        progress.notifyObservers();

        cleanup();
        Analytics.getInstance().trackWorkDownloadFailed(this.workId, ex);
    }

    private void onCancel() {
        if( listener!=null) listener.onFinished();
        // CANCELED keeps the earlier progress value and sets ready to false, because cancelled is
        // already true here.
        updateProgress(AssetProvider.LoadStatus.LoadState.CANCELED);
        cleanup();
    }
    
    /**
     * The listener moves the finished directory and receives onFinished before COMPLETE is
     * published. A failing move is reported through onError instead, and with no listener
     * finalDirectory stays null.
     */
    private synchronized void onComplete() {
        if (cancelled) { // already cancelled, so just return
            return;
        }
        if( this.listener!=null) {
            try {
                File orig = this.workingDirectory;
                this.finalDirectory = this.listener.moveDirectory(this.workingDirectory);
                Log.d( "ScriptDownloader", "moved from orig="+orig+", to="+this.workingDirectory);
                this.listener.onFinished();
            } catch (IOException ex) {
                Log.e( "ScriptDownloader", "onComplete: listener error", ex);
                onError(ex);
                return;  // don't continue
            }
        }
        // COMPLETE sets progress to 1.0, ready to true, and marks every page ready.
        updateProgress(AssetProvider.LoadStatus.LoadState.COMPLETE);
        cleanup();
        Analytics.getInstance().trackWorkDownloadCompleted(this.workId);
    }
}
