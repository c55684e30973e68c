/*
 * Parses a work's JSON script in the background into the manifest that page loading reads. The
 * result holds script metadata, the viewport size, a Page per entry under pages, the next links,
 * an inverse parent map and, for a single straight chain, the page order and the last page. The
 * loader returns itself as the manifest, so the getters read the fields that parseScript filled,
 * and a failure is logged and stored in error rather than thrown. Page layouts are not parsed
 * here: each Page loads its layout later on request, either from a separate asset or from its
 * stored JSON node.
 */
package com.cyrelor.base.loaders;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.asset.BundleManifest;
import com.cyrelor.base.dialogs.AsyncDataLoader;
import com.cyrelor.base.layout.Page;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;

public final class ScriptLoader extends AsyncDataLoader<BundleManifest> implements BundleManifest {

    /**
     * These fields hold -1 or null until parseScript reaches them, so a failure partway leaves the
     * later ones at these values.
     */
    private String scriptId = null;
    private int version = -1;
    private int schemaVersion = -1;

    private int width = -1;
    private int height = -1;

    private boolean linear;

    private String firstPage = null;
    private String lastPage = null;

    private HashMap<String, Page> pages = null;
    private HashMap<String, ReadyWatcher> pageRefs = null;
    private HashMap<String, String> parentOf = null;
    private HashMap<String, String> pageLinks = null;
    private ArrayList<String> pageChain = null;
    private Throwable error = null;

    private final String workId;
    private final AssetProvider resolver;

    public ScriptLoader(Context context, String newWorkId, AssetProvider newResolver) {
        super(context);
        workId = newWorkId;
        resolver = newResolver;
    }

    @Override
    public BundleManifest loadInBackground() {
        return loadScript();
    }

    /**
     * Any Throwable from parsing, such as an unreadable stream or a malformed size, is logged and
     * kept in error. This is returned either way, so callers check getError first.
     */
    public BundleManifest loadScript() {
        try {
            parseScript();
        } catch (Throwable e) {
            Log.e("ScriptLoader", "onStartLoading: script load failed", e);
            error = e;
        }
        return this;
    }

    private void parseScript() throws IOException {
        // open the script
        InputStream input = resolver.open(workId);

        // read the stream as a JSON tree
        ObjectMapper mapper = new ObjectMapper();
        // Jackson's path returns a missing node for an absent key instead of throwing, so a
        // missing version or schemaVersion reads as 0.
        final JsonNode root = mapper.readTree(input);

        // fetch and store the script id
        scriptId = root.path("id").asText();

        // fetch and store version and schema version
        version = root.path("version").asInt();
        schemaVersion = root.path("schemaVersion").asInt();

        // fetch and store the viewport size
        String[] vsize = root.path("size").asText().split("x");
        // The size text is split on 'x', so "1024x768" gives width 1024 and height 768. Text
        // without an 'x' makes vsize[1] throw, and a non-numeric part throws
        // NumberFormatException; both end up in error.
        width = Integer.parseInt(vsize[0]);
        height = Integer.parseInt(vsize[1]);

        // fetch the first page
        firstPage = root.path("firstPage").asText();

        // process the page structure
        pages = new HashMap<String, Page>();
        pageRefs = new HashMap<String, ReadyWatcher>();
        pageLinks = new HashMap<String, String>();
        // Each property under pages becomes a Page keyed by its property name. A node with src
        // defers its layout to a separate asset, and any other node holds its layout inline.
        for (Iterator<Entry<String, JsonNode>> it = root.path("pages").fields(); it.hasNext(); ) {
            Entry<String, JsonNode> entry = it.next();
            String key = entry.getKey();
            JsonNode node = entry.getValue();
            Page page;
            if (node.has("src")) {
                page = new SplitPage(workId, key, node);
            } else {
                page = new InlinePage(workId, key, node);
            }
            pages.put(key, page);
            // Only pages with a next link get an entry here, so a key missing from pageLinks marks
            // the end of a chain.
            if (page.next != null) {
                pageLinks.put(key, page.next);
            }
            pageRefs.put(key, new ReadyWatcher(key, page.previewImages));
        }

        // compute navigation aides
        parentOf = new HashMap<>();
        HashSet<String> skipSet = new HashSet<>();
        // Inverts pageLinks into child -> parent. Example: with A->C and B->C, C is put twice,
        // joins skipSet on the second put and is removed below, so only pages with exactly one
        // predecessor keep a parent.
        for (Entry<String, String> entry : pageLinks.entrySet()) {
            String key = entry.getValue();
            if (parentOf.containsKey(key)) {
                skipSet.add(key); // multiple parents
            }
            parentOf.put(key, entry.getKey());
        }
        for (String key : skipSet) {
            // remove pages with more than one parent
            parentOf.remove(key);
        }

        // check if the script is a linear flow and get last page
        int count = 0;
        // A->B->C with three pages is linear; a fourth page not on the chain makes the script
        // non-linear and clears lastPage. A cycle stops the walk after more steps than there are
        // pages, so it is non-linear too.
        String current = firstPage;
        // The count bound stops the walk after at most pages.size()+1 steps, which is what ends
        // the loop on a cycle.
        while (current != null && count <= pages.size()) {
            lastPage = current;
            current = pageLinks.get(current);
            count++;
        }
        // lastPage is the last page visited, and it is kept only for a linear script.
        linear = (count == pages.size());
        if (!linear) {
            lastPage = null;
        } else {
            // store the page chain for later use if linear
            pageChain = new ArrayList<String>();
            current = firstPage;
            while (current != null) {
                pageChain.add(current);
                current = pageLinks.get(current);
            }
        }
    }

    @Override
    public String getScriptId() {
        return scriptId;
    }

    @Override
    public String getFirstPageId() {
        return firstPage;
    }

    @Override
    public boolean isLinear() {
        return linear;
    }

    @Override
    public String getLastPageId() {
        return lastPage;
    }

    @Override
    public HashMap<String, Page> getPages() {
        return pages;
    }

    @Override
    public HashMap<String, String> getParentOf() {
        return parentOf;
    }

    @Override
    public HashMap<String, String> getPageLinks() {
        return pageLinks;
    }

    @Override
    public HashMap<String, ReadyWatcher> getAssetWatchers() {
        return pageRefs;
    }

    @Override
    public ArrayList<String> getPageOrder() {
        // Returns null unless the script was found to be linear.
        return pageChain;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    private static final class SplitPage extends Page {

        private final String source;

        public SplitPage(String newWorkId, String newKey, JsonNode node) {
            super(newWorkId, newKey, node);
            source = node.path("src").asText();
        }

        /**
         * Opens the src asset under workId and parses it again on each call. An IOException is
         * logged and yields a null layout for the caller.
         */
        @Override
        public Layout loadLayout(String workId, AssetProvider resolver) {

            try {
                InputStream ps = resolver.open(workId, source);
                ObjectMapper mapper = new ObjectMapper();
                JsonNode pageJson = mapper.readTree(ps);
                return parseLayout(pageJson);

            } catch (IOException e) {
                Log.e("ScriptLoader", "Parse SplitPage failed: " + e.getMessage());
                return null;
            }
        }
    }

    private static final class InlinePage extends Page {

        private final JsonNode node;

        public InlinePage(String newWorkId, String newKey, JsonNode node) {
            super(newWorkId, newKey, node);
            this.node = node;
        }

        /**
         * Parses the stored node again on each call. The workId and resolver arguments are not
         * used.
         */
        @Override
        public Layout loadLayout(String workId, AssetProvider resolver) {
            return parseLayout(node);
        }
    }
}
