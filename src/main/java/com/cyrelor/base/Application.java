/*
 * Holds process-wide state in static fields that the rest of the app reads directly. onCreate runs
 * once per process in a fixed order. It publishes instance, loads properties, counts the launch in
 * shared preferences, sets up fonts and analytics, creates a subscription store for unknown
 * subscriptions, and starts the asynchronous app-config request. When that request succeeds, its
 * callback sets the update flags, may schedule onboarding notifications and publishes the config
 * through appConfigState, whose observers react to it.
 */
package com.cyrelor.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrelor.base.account.SubscriptionStore;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.core.util.IntentUtils;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.AppConfig;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.notifications.Notifications;

import java.util.List;
import java.util.Observable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The app's process-wide state: the flavor properties, the device type, the server's app config
 * and the user's subscriptions. Subclasses set deviceType before calling super.onCreate().
 */
public class Application extends android.app.Application {

    public enum DeviceType {PHONE, TABLET, TV}

    /**
     * The app config from the server, null until it arrives. Observers hear when it does.
     */
    public static class AppConfigState extends Observable {
        public AppConfig config;
        /** The device's region for geo restrictions; null skips them. */
        public String region;

        /**
         * setChanged must come first: Observable.notifyObservers does nothing unless the changed
         * flag is set.
         */
        void setConfig(AppConfig config) {
            this.config = config;
            setChanged();
            notifyObservers();
        }
    }

    public static AppProperties properties;
    public static DeviceType deviceType;
    public static final AppConfigState appConfigState = new AppConfigState();
    /** Set from the app config: this version is below the required or the current one. */
    public static boolean updateRequired;
    public static boolean updateAvailable;
    /** Once-per-process flag for the sign-up prompt. */
    public static boolean signUpPromptShown;
    public static Application instance;

    /** Launches so far, this one included, and the time of the first. */
    public int launchCount;
    public long firstLaunchTime;
    private SubscriptionStore subscriptions;

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set before anything else, so any code that calls getAppContext during the
        // later steps gets this object.
        instance = this;
        properties = new AppProperties(this);
        countLaunch();
        FontManager.init(this);
        Analytics.init();
        Analytics.getInstance().trackLaunch();
        setSubscriptions(null);
        loadAppConfig();
    }

    private void countLaunch() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // First launch: no stored count gives 0 + 1 = 1, and the default current time becomes the
        // stored first launch time. Later launches read both values back, e.g. 4 on the fourth
        // launch, with the first time kept.
        launchCount = prefs.getInt("launch_count", 0) + 1;
        firstLaunchTime = prefs.getLong("first_launch_time", System.currentTimeMillis());
        // apply() writes asynchronously, but launchCount is already set in memory for
        // loadAppConfig's callback to read.
        prefs.edit().putInt("launch_count", launchCount).putLong("first_launch_time", firstLaunchTime).apply();
    }

    /**
     * Fetches the app config, sets the update flags from it and, on the first launch, schedules
     * its onboarding notifications. A failure leaves the config null.
     */
    private void loadAppConfig() {
        ApiFactory.getApiClient(this).config(new Callback<AppConfig>() {
            @Override
            public void success(AppConfig config, Response response) {
                try {
                    int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    // Example: versionCode 12 with requiredVersion 14 sets updateRequired. With
                    // requiredVersion 10 and currentVersion 15 it sets updateAvailable instead.
                    // The two flags are never both true.
                    updateRequired = versionCode < config.requiredVersion;
                    updateAvailable = !updateRequired && versionCode < config.currentVersion;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w("Application", "no package info", e);
                }
                // Onboarding is scheduled only when the config arrives during the first launch; if
                // that request fails, no later launch schedules it, because launchCount is then
                // above 1.
                if (launchCount == 1) {
                    Notifications.getInstance().scheduleOnboarding(Application.this, config.onboarding);
                }
                // Observers are notified after the flags are set, so they read the final values.
                appConfigState.setConfig(config);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("Application", "app config not loaded", error);
            }
        });
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Opens this app's store page, on the web when no store app is there.
     */
    public static void openInPlayStore(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (!IntentUtils.canHandleIntent(context, intent)) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as this application, start the
        // activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** True when the manifest asks for a large heap. */
    public static boolean isLargeHeap() {
        return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
    }

    /** The large-heap memory class in megabytes. */
    public static int getLargeMemoryClass() {
        return ((ActivityManager) instance.getSystemService(ACTIVITY_SERVICE)).getLargeMemoryClass();
    }

    public SubscriptionStore getSubscriptions() {
        return subscriptions;
    }

    /**
     * Replaces the store with one for this list; null means the subscriptions are unknown.
     */
    public void setSubscriptions(List<UserSubscription> subscriptions) {
        // Always builds a new store; getSubscriptions returns that store from then on.
        this.subscriptions = new SubscriptionStore(subscriptions, this);
    }

    public boolean isListModeForced() {
        return properties.getListViewOnly();
    }
}
