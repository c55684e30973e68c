/*
 * Builds the runtime pieces of one page in the background. It looks the page up in the manifest by
 * key, creates a view for each layout container and a sound player for each sound, and gives the
 * page's sequence player every keyed view and player as a target. It also works out the chain of
 * page keys around the page and the interactive and locked flags. The loader returns itself as the
 * loaded document, so the getters read the fields that loadPage filled, and a failure is kept in
 * error rather than thrown.
 */
package com.cyrelor.base.loaders;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.asset.BundleDocument;
import com.cyrelor.base.asset.BundleManifest;
import com.cyrelor.base.dialogs.AsyncDataLoader;
import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.elements.SoundPlayer;
import com.cyrelor.base.layout.ContainerElement;
import com.cyrelor.base.layout.Page;
import com.cyrelor.base.layout.SoundContent;
import com.cyrelor.base.playback.SequencePlayer;

import java.util.HashMap;
import java.util.LinkedList;

public final class PageLoader extends AsyncDataLoader<BundleDocument> implements BundleDocument {

    private static final String TAG = "PageLoader";

    private final String pageKey;
    private String pageName;
    private final BundleManifest script;
    private final AssetProvider resources;
    /**
     * Only stored and reported back by isCacheable; nothing in this class changes it after
     * construction.
     */
    private boolean cacheable;

    /**
     * These fields stay null or false until loadPage reaches the step that sets them, so a failure
     * partway leaves the later ones unset.
     */
    private LinkedList<ContainerView> containers = null;
    private LinkedList<SoundPlayer> soundPlayers = null;
    private SequencePlayer sequencePlayer = null;
    private LinkedList<String> pageChain = null;
    private boolean locked;
    private boolean interactive;
    private Page.Viewport viewport = null;
    private Throwable error = null;

    public PageLoader(Context context, String newPageKey, BundleManifest newScript, AssetProvider assets, boolean isCacheable) {
        super(context);
        pageKey = newPageKey;
        script = newScript;
        resources = assets;
        cacheable = isCacheable;
    }

    @Override
    public BundleDocument loadInBackground() {
        return loadPage();
    }

    /**
     * Runs on the calling thread, and loadInBackground delegates here. Any Throwable is logged and
     * stored in error, including the one thrown when pageKey is absent from the manifest and page
     * is null. This is returned in both cases, so callers check getError before trusting the other
     * getters.
     */
    public BundleDocument loadPage() {
        try {
            Page page = script.getPages().get(pageKey);
            pageName = page.name;
            Page.Layout layout = page.loadLayout(page.workId, resources);

            // build layout using the collected manifest and layout elements
            Context context = getContext();
            containers = new LinkedList<>();
            for (ContainerElement container : layout.elements) {
                ContainerView view = ContainerView.createElement(context, container, resources, page.workId, pageKey);
                containers.add(view);
            }
            // register the container elements
            HashMap<String, Object> targetMap = new HashMap<>();
            // Registration runs only after every top-level view exists. All keys share one map, so
            // a later put with the same key replaces the earlier target.
            for (ContainerView c : containers) {
                registerViews(c, targetMap);
            }

            // create a sound player for each sound element
            soundPlayers = new LinkedList<>();
            for (SoundContent sound : layout.sounds) {
                SoundPlayer player = new SoundPlayer(page.workId, sound, resources);
                soundPlayers.add(player);
                // Sounds are added after the containers, so a sound whose key matches a container
                // key replaces that container as the target.
                targetMap.put(sound.key, player);
            }

            // reset the sequence and set its targets
            sequencePlayer = layout.sequence;
            // The sequence object comes from the layout. It is reset and then given the single map
            // that holds every registered container and sound player.
            sequencePlayer.reset();
            sequencePlayer.setTargets(targetMap);

            // build page chain
            LinkedList<String> pageChain = new LinkedList<>();
            // The chain starts at the page's key and follows next links forward. The contains
            // check stops on a loop.
            pageChain.add(page.key);
            String current = page.next;
            HashMap<String, String> pageLinks = script.getPageLinks();
            while (current != null && !pageChain.contains(current)) {
                pageChain.add(current);
                current = pageLinks.get(current);
            }
            // Ancestors are prepended through parentOf until a page has no single known parent.
            // Example: with links A->B->C, loading B gives [B, C] from the forward walk, and the
            // parent walk then prepends A to give [A, B, C].
            HashMap<String, String> parentOf = script.getParentOf();
            current = parentOf.get(page.key);
            while (current != null && !pageChain.contains(current)) {
                pageChain.add(0, current);
                current = parentOf.get(current);
            }
            // The chain is built in a local variable and published only once it is complete, so a
            // failure above leaves the field null.
            this.pageChain = pageChain;

            // set flags
            interactive = !(page.hasSequences || page.isPano || page.hasParallax);
            locked = page.isPano;

            // store default viewport
            viewport = layout.view;

        } catch (Throwable e) {
            Log.e(TAG, "onStartLoading: page load failed", e);
            error = e;
        }
        return this;
    }

    // register the container views into the provided map
    private void registerViews(ContainerView container, HashMap<String, Object> map) {
        map.put(container.spec.key, container);
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = container.getChildAt(i);
            if (child instanceof ContainerView) {
                registerViews((ContainerView)child, map);
            }
        }
    }

    @Override
    public String getPageKey() {
        return pageKey;
    }

    @Override
    public String getName() {
        return pageName;
    }

    @Override
    public LinkedList<String> getPageChain() {
        return pageChain;
    }

    @Override
    public LinkedList<ContainerView> getContainerViews() {
        return containers;
    }

    @Override
    public LinkedList<SoundPlayer> getSoundPlayers() {
        return soundPlayers;
    }

    @Override
    public SequencePlayer getSequencePlayer() {
        return sequencePlayer;
    }

    @Override
    public Page.Viewport getViewport() {
        return viewport;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    @Override
    public boolean isInteractive() {
        return interactive;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean isCacheable() {
        return cacheable;
    }
}
