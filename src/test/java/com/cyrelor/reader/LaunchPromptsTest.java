/*
 * Covers the prompts raised around a plain MainActivity launch: a rate-us dialog and the update
 * dialogs driven by the server's config. Each test first seeds launch counters in the default
 * preferences and calls Application's private countLaunch. It then serves a config with chosen
 * version numbers and calls the private loadAppConfig. Both calls go through reflection, so the
 * state is in place before MainActivity is built. Dialogs are read back from Robolectric's
 * shown-dialog list in display order. tearDown resets the static update flags these steps set, so
 * later tests start with neither flag.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyrelor.base.service.RegistrationIntentService;
import com.cyrelor.reader.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A plain launch with the rate-us prompt and the update prompts from the server's /config. */
@RunWith(RobolectricTestRunner.class)
public class LaunchPromptsTest {
    /**
     * One day in milliseconds, used to back-date first_launch_time.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @After
    public void tearDown() {
        com.cyrelor.base.Application.updateRequired = false;
        com.cyrelor.base.Application.updateAvailable = false;
    }

    /**
     * Starts the server stand-in with the catalog's data and a config naming these versions (the
     * app's is 1), then fetches the config as Application.onCreate does.
     */
    static void serveConfig(int currentVersion, int requiredVersion) throws Exception {
        // Builds a temporary data directory that symlinks every stock file except config.json.
        // Only the config differs from the shared data.
        Path dir = Files.createTempDirectory("server-data");
        try (java.util.stream.Stream<Path> data = Files.list(Paths.get("stubs/server-data"))) {
            for (Path file : (Iterable<Path>) data::iterator) {
                if (!file.endsWith("config.json")) Files.createSymbolicLink(dir.resolve(file.getFileName()), file.toAbsolutePath());
            }
        }
        String config = new String(Files.readAllBytes(Paths.get("stubs/server-data/config.json")), "UTF-8");
        // Replaces the first "currentVersion": 0 and "requiredVersion": 0 (with any spaces after
        // the colon) by the given numbers. The stock config must hold zeros there, or the file is
        // written unchanged.
        Files.write(dir.resolve("config.json"), config.replaceFirst("\"currentVersion\": *0", "\"currentVersion\": " + currentVersion)
                .replaceFirst("\"requiredVersion\": *0", "\"requiredVersion\": " + requiredVersion).getBytes("UTF-8"));
        // The property points the server at the temporary directory only while it starts. Clearing
        // it in finally keeps a failed start from carrying it into other tests.
        System.setProperty("contentserver.data", dir.toString());
        try {
            TestSupport.startServer();
        } finally {
            System.clearProperty("contentserver.data");
        }
        // The fetch answers asynchronously, so the wait lets the update flags be set before any
        // activity reads them.
        launchStep("loadAppConfig");
        TestSupport.settle(1500);
    }

    /** Counts a launch as Application.onCreate does, after launchesBefore, the first some days ago. */
    private static void countLaunch(int launchesBefore, long firstLaunchDaysAgo) throws Exception {
        // commit writes synchronously, so countLaunch reads these values. Marking the intro and
        // onboarding as seen keeps the launch from diverting into them instead of showing prompts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("launch_count", launchesBefore)
                .putLong("first_launch_time", System.currentTimeMillis() - firstLaunchDaysAgo * DAY)
                .putBoolean("seen_intro", true).putBoolean("seen_onboarding", true).commit();
        launchStep("countLaunch");
    }

    /**
     * Looks up a private Application method by its exact name. Renaming it there makes these tests
     * fail with NoSuchMethodException.
     */
    private static void launchStep(String name) throws Exception {
        Method method = com.cyrelor.base.Application.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(RuntimeEnvironment.getApplication());
    }

    /** The texts of every dialog shown so far, one list per dialog. */
    private static List<List<String>> dialogs() {
        List<List<String>> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            texts.add(TestSupport.texts(dialog.getWindow().getDecorView()));
        }
        return texts;
    }

    @Test
    public void launchShowsRateUsAndRequiredUpdate() throws Exception {
        // Two earlier launches, the first four days ago: with this launch counted, both rate-us
        // thresholds (three launches, three days) are met. A required version of 2 is above the
        // app's 1, so the update becomes required.
        countLaunch(2, 4);
        serveConfig(2, 2);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle(500);
        // The launch also starts the registration service, which is popped and checked here.
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        List<List<String>> dialogs = dialogs();
        // Putting the dialog texts in the message shows which dialogs appeared when the count is
        // wrong.
        assertEquals(dialogs.toString(), 2, dialogs.size());
        assertTrue(dialogs.toString(), dialogs.get(0).contains("Enjoying Reader?"));
        assertTrue(dialogs.toString(), dialogs.get(1).contains("Update required"));

        ((android.app.AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // After the positive rate-us button, the prompt is switched off and a store link carrying
        // the app's package id is opened.
        TestSupport.settle(100);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertFalse(prefs.getBoolean("ok_to_show_rate_us", true));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(store.getDataString(), store.getDataString().contains("id=com.cyrelor.reader"));
    }

    @Test
    public void rateUsNeedsThreeLaunchesAndThreeDaysAndAnAvailableUpdateShowsOnce() throws Exception {
        // First launch: three launches counted but only two days, so no rate-us. Current 2 with
        // required 0 makes an update available but not required.
        countLaunch(2, 2);
        serveConfig(2, 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Second launch: four days, but only two launches counted, so rate-us is still withheld.
        // Across both activities the update-available dialog must appear exactly once.
        countLaunch(1, 4);
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.settle(500);
        List<List<String>> dialogs = dialogs();
        assertEquals(dialogs.toString(), 1, dialogs.size());
        assertTrue(dialogs.toString(), dialogs.get(0).contains("Update available"));
    }
}
