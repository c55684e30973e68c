/*
 * Feeds ScriptLoader JSON scripts through an AssetProvider that returns the same text for any path
 * and reports every id as COMPLETE, then checks which scripts form a linear page chain. A loader
 * is queried only after loadScript returns. When the chain is not linear, getLastPageId and
 * getPageOrder give null, and a page reached from two others has no parent entry.
 */
package com.cyrelor.base.loaders;

import com.cyrelor.base.asset.AssetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Page order and links: the script's "next" chain, parents, and what breaks linearity. */
@RunWith(RobolectricTestRunner.class)
public class ScriptLoaderTest {

    private static ScriptLoader load(String script) {
        AssetProvider provider = new AssetProvider() {
            public InputStream open(String dir) {
                return new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8));
            }

            public InputStream open(String dir, String file) {
                // Any file name yields the same script, so every file ScriptLoader opens reads
                // that script.
                return open(dir);
            }

            public LoadStatus getStatus(String id) {
                return LoadStatus.COMPLETE;
            }
        };
        ScriptLoader loader = new ScriptLoader(RuntimeEnvironment.getApplication(), "w", provider);
        loader.loadScript();
        return loader;
    }

    @Test
    public void offChainPagesAndSharedTargetsBreakTheOrder() throws InterruptedException {
        ScriptLoader script = load("{\"size\":\"768x1024\",\"firstPage\":\"a\",\"pages\":{"
                + "\"a\":{\"id\":\"a\",\"next\":\"c\"},\"b\":{\"id\":\"b\",\"next\":\"c\"},\"c\":{\"id\":\"c\",\"next\":null}}}");
        assertNull(script.getError());
        assertFalse(script.isLinear());
        assertNull(script.getLastPageId());
        assertNull(script.getPageOrder());
        // c has two predecessors, a and b, so no single parent is recorded for it.
        assertFalse(script.getParentOf().containsKey("c"));

        // A page without "next" links to "", which is no page: the chain is not linear.
        assertFalse(load("{\"size\":\"768x1024\",\"firstPage\":\"a\",\"pages\":{\"a\":{\"id\":\"a\"}}}").isLinear());
        // next links that loop back end the load too: the chain is not linear.
        ScriptLoader[] cyclic = new ScriptLoader[1];
        // The cyclic script loads on its own daemon thread joined for at most 5 s, so a loop while
        // loading fails assertNotNull instead of hanging the run.
        Thread loading = new Thread(() -> cyclic[0] = load("{\"size\":\"768x1024\",\"firstPage\":\"a\",\"pages\":{"
                + "\"a\":{\"id\":\"a\",\"next\":\"b\"},\"b\":{\"id\":\"b\",\"next\":\"a\"}}}"));
        loading.setDaemon(true);
        loading.start();
        loading.join(5000);
        assertNotNull(cyclic[0]);
        assertFalse(cyclic[0].isLinear());
        // The viewport size must be "WxH".
        assertNotNull(load("{\"size\":\"big\",\"firstPage\":\"a\",\"pages\":{}}").getError());
    }
}
