/*
 * Runs SubscriptionLoader against the test server and checks what reaches
 * Application.getSubscriptions. setUp turns on GOOGLE_SUBSCRIPTION_ENABlED, spelled as the code
 * reads it, by writing into the private properties field of Application.properties through
 * reflection. The shared load helper registers a completion listener, starts the loader, and
 * collects every delivered result over 2 s; PurchaseManagerTest uses it too.
 */
package com.cyrelor.base.loaders;

import android.content.Loader;

import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.dialogs.PostingLoader;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.reader.TestSupport;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.f;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The server's subscriptions and the store's owned subscriptions reach the Application. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionLoaderTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = (Application) RuntimeEnvironment.getApplication();
        // The properties field is private in AppProperties; setAccessible lets the test write the
        // key into the live Properties object.
        Field field = AppProperties.class.getDeclaredField("properties");
        field.setAccessible(true);
        ((Properties) field.get(Application.properties)).setProperty("GOOGLE_SUBSCRIPTION_ENABlED", "true");
    }

    @After
    public void tearDown() {
        f.setOwnedForTest("subs");
        f.setUnavailableForTest(false);
    }

    /** Starts the loader and collects its results, now and later, while the main looper runs. */
    static List<PurchaseManager.SkuResult> load(PostingLoader<PurchaseManager.SkuResult> loader) throws Exception {
        final List<PurchaseManager.SkuResult> results = new ArrayList<>();
        // Every delivery is appended, null ones included, so a test can assert that a result was
        // null.
        loader.registerListener(1, new Loader.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(Loader loader, Object data) {
                results.add((PurchaseManager.SkuResult) data);
            }
        });
        loader.startLoading();
        TestSupport.settle(2000);
        return results;
    }

    @Test
    public void serverAndStoreSubscriptionsSynced() throws Exception {
        f.setOwnedForTest("subs", "reader_unlimited_six_months");
        List<PurchaseManager.SkuResult> results = load(new SubscriptionLoader(app));
        assertEquals(1, results.size());
        // A successful sync delivers a single null result, and the subscriptions themselves are
        // read back from the Application.
        assertNull(results.get(0));
        List<UserSubscription> subscriptions = app.getSubscriptions().getSubscriptions();
        assertEquals(1, subscriptions.size());
        assertEquals("reader_unlimited_six_months", subscriptions.get(0).sku);
        assertEquals(true, subscriptions.get(0).isValid);
    }

    @Test
    public void billingUnavailableAndServerDownDeliverErrors() throws Exception {
        f.setUnavailableForTest(true);
        // With billing unavailable, the first result carries this error text and a toast is shown.
        assertEquals("Billing service unavailable on device.", load(new SubscriptionLoader(app)).get(0).error);
        assertEquals("Billing is not available on this device", ShadowToast.getTextOfLatestToast());

        // With the server stopped, one result still arrives, and the Application is left with no
        // subscription list.
        ContentServer.stop();
        assertEquals(1, load(new SubscriptionLoader(app)).size());
        assertNull(app.getSubscriptions().getSubscriptions());
    }
}
