/*
 * Picks and remembers one treatment per experiment name. A config override wins first, then a
 * treatment saved earlier in private shared preferences, and failing both a random pick from the
 * known options, which is saved so later calls return the same value. Overrides are never written
 * to preferences, so removing one brings back the saved or newly picked treatment. Each resolved
 * treatment is reported to Analytics before it is returned.
 */
package com.cyrelor.base.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.Analytics;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class VariantManager {

    private final static String TAG = "VariantData";

    /**
     * Maps each experiment name to its possible treatments; only names registered here can get a
     * random pick.
     */
    private final HashMap<String, String[]> variants = new HashMap<>();

    private static VariantManager instance;

    private final SharedPreferences prefs;
    private final Random random = new Random();

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized VariantManager getInstance(Context context) {
        if (instance == null) {
            instance = new VariantManager(context);
        }
        return instance;
    }

    public VariantManager(Context context) {

        final Context appContext = context.getApplicationContext();
        // The application context keeps the stored picks independent of the caller's activity
        // lifetime.
        prefs = appContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        // Define known variants here.

        variants.put("comeBack", new String[]{"yes", "no"});
    }

    /**
     * An unknown experiment with no override or saved value returns null without reporting to
     * Analytics, and isEnabled then reads it as false.
     */
    @SuppressLint("CommitPrefEdits")
    public String getTreatment(String experiment) {

        Log.d(TAG, "getTreatment: experiment=" + experiment);

        String treatment = null;

        // Check config for an override.

        if (Application.appConfigState.config != null) {
            final Map<String, String> overrides = Application.appConfigState.config.experimentOverrides;
            if (overrides != null) {
                treatment = overrides.get(experiment);
            }
        }
        Log.d(TAG, "getTreatment:   override treatment=" + treatment);

        // If no override set then check for a treatment previously selected for this experiment.

        if (treatment == null) {
            treatment = prefs.getString(experiment, null);
            Log.d(TAG, "getTreatment:   existing treatment=" + treatment);

            // If there was no previously selected treatment then select a new one.
            // Write the new selection into preferences.

            if (treatment == null) {
                final String[] options = variants.get(experiment);
                if (options == null) {
                    Log.e(TAG, "getTreatment:   unknown experiment=" + experiment);
                    return null;
                }
                // nextInt(length) yields an index from 0 to length-1, so for "comeBack" each of
                // its two options has a one-in-two chance.
                final int i = random.nextInt(options.length);
                treatment = options[i];
                Log.d(TAG, "getTreatment:   picked=" + i + ", treatment=" + treatment);
                // apply() writes in the background, but the in-memory preferences return the new
                // value at once, so an immediate second call sees this pick.
                prefs.edit().putString(experiment, treatment).apply();
            }
        }

        Analytics.getInstance().trackDescribed(experiment, treatment);

        return treatment;
    }

    public boolean isEnabled(String experiment) {
        // Only the exact treatment "yes" counts as enabled.
        return "yes".equals(getTreatment(experiment));
    }
}
