/*
 * Static helpers the tests share to start the local content server, point the app at it, pump
 * Robolectric's main looper while real background work finishes, and walk view trees for visible
 * text or a view of a given class. startServer is meant to run before any activity is built, since
 * it rewrites the settings and drops the cached API client the app reads at that point. settle is
 * the base of every wait: awaitDownload and tapRead call it, and the tests call it after each
 * step.
 */
package com.cyrelor.reader;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrelor.base.Application;
import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.asset.WorkContentStore;
import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.net.ApiFactory;
import com.tsunamituna.reader.R;

import contentserver.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests and the launcher: the content server stand-in and the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the content server stand-in on a free port with fresh accounts and points the app's
     * API_BASE_URL and TRACKING_BASE_URL settings at it (the next ApiClient is built for it). Returns its base URL.
     */
    public static String startServer() throws Exception {
        // ContentServer.start(0) returns the port it bound, which becomes part of the base URL;
        // passing 0 leaves the port choice to the system.
        String base = "http://127.0.0.1:" + ContentServer.start(0) + "/";
        // The private "properties" field of Application.properties is opened by reflection so the
        // URL settings can be replaced in the object the app reads from.
        Field field = AppProperties.class.getDeclaredField("properties");
        field.setAccessible(true);
        Properties properties = (Properties) field.get(Application.properties);
        properties.setProperty("API_BASE_URL", base);
        properties.setProperty("TRACKING_BASE_URL", base + "tracking/");
        ApiFactory.signInUrl = base + "oauth";
        // Clearing the cached apiClient makes the next API call build a client for the new base
        // URL; otherwise a client from an earlier test would keep using that test's server port.
        Field client = ApiFactory.class.getDeclaredField("apiClient");
        client.setAccessible(true);
        client.set(null, null);
        // ReaderPrefs keeps the SharedPreferences of the first test's Application; each test gets its own.
        Field prefs = com.cyrelor.base.account.ReaderPrefs.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        return base;
    }

    /** Opens the work page of id and taps its Read button, as a user starts a download. */
    public static ActivityController<WorkActivity> tapRead(String id) throws InterruptedException {
        ActivityController<WorkActivity> controller = Robolectric.buildActivity(WorkActivity.class,
                WorkActivity.newIntent(RuntimeEnvironment.getApplication(), id)).setup();
        // The work page is given 3000 ms to load before Read is clicked; the download the click
        // starts is not awaited here.
        settle(3000);
        controller.get().findViewById(R.id.read).performClick();
        return controller;
    }

    /** Runs the main looper until the work's download is complete (its files moved in place), at most 15 s. */
    public static void awaitDownload(String id) throws InterruptedException {
        // The deadline is wall-clock time; a null status means the store has not registered the
        // download yet, and on timeout the loop just ends without failing.
        long end = System.currentTimeMillis() + 15000;
        AssetProvider.LoadStatus status = WorkContentStore.getInstance().getStatus(id);
        while ((status == null || !status.isComplete()) && System.currentTimeMillis() < end) {
            settle(200);
            status = WorkContentStore.getInstance().getStatus(id);
        }
        // A final settle lets the UI react to the completed download.
        settle(300);
    }

    /** Every non-empty text shown by the visible TextViews under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Views that are INVISIBLE or GONE are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // TextView subclasses such as Button are included, and empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The class of the activity a tap on the notification opens. */
    public static String notificationTarget(Notification notification) {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // The last saved intent is the one the notification's tap ends on when it holds several.
        return intents[intents.length - 1].getComponent().getClassName();
    }

    /** Runs the main looper, advancing its clock, while background work comes back. */
    public static void settle(long millis) throws InterruptedException {
        // Each pass advances the looper's clock by 50 ms and sleeps 50 ms of real time so network
        // threads can post results; settle(1500) makes about 30 passes and moves the looper clock
        // about 1500 ms.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // The last idle runs any task already due once time has stopped advancing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the given class under view, depth first, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Checks the view itself first, then each child in index order, so the first match in
        // pre-order wins; unlike texts, visibility is not considered.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
