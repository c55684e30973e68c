/*
 * Browse screen that shows an ItemListFragment for one category or collection id. On a fresh
 * start, the id and type come from the intent extras, then from a VIEW deep link's path, and
 * otherwise from the app's root settings. In that last case at most one of the intro, onboarding
 * or rate-us prompts is shown. The onboarding fragment overlays the drawer layout and is hidden or
 * removed through its skip and animation callbacks. An intro overlay fragment, while set, gets
 * first claim on key events.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;

import com.cyrelor.base.AnimationFragment;
import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.asset.BundledAssetProvider;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.dialogs.TitleDividerDialog;
import com.cyrelor.base.net.ApiFactory;
import com.tsunamituna.reader.R;

import java.util.List;

public class CollectionActivity extends DrawerActivity
        implements OnboardingFragment.OnboardingListener, IntroFragment.IntroListener {
    private static final String LOG_TAG = CollectionActivity.class.getSimpleName();

    private OnboardingFragment onboardingFragment = null;
    /**
     * Defaults to true. When it is false, the drawer is enabled, the toolbar title is cleared and
     * no options menu is created.
     */
    private boolean isFromDrawer = true;

    private IntroFragment overlayFragment = null;

    /**
     * This builder sets no "is_from_drawer" extra, so the flag read in onCreate defaults to true.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, CollectionActivity.class);
        intent.putExtra("id",
                com.cyrelor.base.Application.properties.getRootId());
        intent.putExtra("type", com.cyrelor.base.Application.properties.getRootType());
        return intent;
    }

    public static Intent newIntent(Context context, String id, String type, boolean is_from_drawer) {
        Intent intent = new Intent(context, CollectionActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        intent.putExtra("is_from_drawer", is_from_drawer);
        intent.putExtra("extra_selected_drawer_item", 0);
        return intent;
    }

    /**
     * This builder also omits "is_from_drawer", so the flag defaults to true while the toolbar
     * title and drawer selection are supplied.
     */
    public static Intent newIntent(Context context, String id, String type,
                                   int selectedDrawerItem, String toolbarTitle) {
        Intent intent = new Intent(context, CollectionActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        intent.putExtra("extra_selected_drawer_item", selectedDrawerItem);
        intent.putExtra("toolbar_title", toolbarTitle);
        return intent;
    }
    
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initContent(savedInstanceState, R.layout.activity_browse);

        if (getIntent().getStringExtra("toolbar_title") != null) {
            setToolbarTitle(getIntent().getStringExtra("toolbar_title"));
        } else {
            setToolbarTitle(getString(R.string.drawer_store));
        }

        // The drawer starts disabled and is enabled only when the intent marks the screen as not
        // from the drawer.
        setDrawerEnabled(false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final FragmentManager fm = getFragmentManager();

        // On recreation the onboarding fragment is looked up again with its listener, and
        // isFromDrawer is read back from the intent. The list fragment is restored by the
        // FragmentManager.
        if (savedInstanceState != null) {
            onboardingFragment = (OnboardingFragment) fm.findFragmentByTag("onboarding");
            if (onboardingFragment != null) {
                onboardingFragment.setListener(this);
            }
            isFromDrawer = getIntent().getBooleanExtra("is_from_drawer", true);
            if (!isFromDrawer) {
                setDrawerEnabled(true);
                setToolbarTitle("");
            }
        } else {
            Intent intent = getIntent();
            String action = intent.getAction();
            Uri data = intent.getData();

            String id = com.cyrelor.base.Application.properties.getRootId();
            String type = com.cyrelor.base.Application.properties.getRootType();

            // An "id" extra takes precedence over any deep link and skips the intro, onboarding
            // and rate-us checks.
            if (intent.getStringExtra("id") != null) {
                id = intent.getStringExtra("id");
                type = intent.getStringExtra("type");
                isFromDrawer = intent.getBooleanExtra("is_from_drawer", true);

                if (!isFromDrawer) {
                    setDrawerEnabled(true);
                    setToolbarTitle("");
                }
            } else if (Intent.ACTION_VIEW.equals(action) && data != null) {
                // With one segment, "/123" under a host starting with "collection" gives id 123
                // and type collection, and a single "motion-books" segment keeps the root values.
                // With two segments, "/collection-x/123" gives collection 123, while "/cat/5"
                // gives category 5. Any other segment count keeps the root id and type.
                List<String> segments = data.getPathSegments();
                switch (segments.size()) {
                    case 1:
                        if (!"motion-books".equals(segments.get(0))) {
                            id = segments.get(0);
                            type = data.getHost().startsWith("collection") ?
                                    "collection" : "category";
                        }
                        break;
                    case 2:
                        id = segments.get(1);
                        type = segments.get(0).startsWith("collection") ?
                                "collection" : "category";
                        break;
                }
            } else if (isIntroReady() && !prefs.getBoolean("seen_intro", false)) {
                showIntro();
            } else if (shouldShowOnboarding() && !prefs.getBoolean("seen_onboarding", false)) {
                showOnboarding();
            } else if (prefs.getBoolean("ok_to_show_rate_us", true)) {
                Application app = (Application) getApplication();
                // The launch count and first launch time are read from the Application subclass's
                // fields.
                maybeShowRateUsDialog(app.launchCount, app.firstLaunchTime);
            }

            // Analytics are tracked only for the "category" and "collection" types; any other type
            // is not tracked.
            switch (type) {
                case "category":
                    Analytics.getInstance().trackCategoryBrowse(id, intent);
                    break;

                case "collection":
                    Analytics.getInstance().trackCollectionBrowse(id, intent);
                    break;
            }

            // This runs only on a fresh start, since the FragmentManager restores the list
            // fragment after recreation.
            fm.beginTransaction().replace(R.id.browse, ItemListFragment.newInstance(id, type)).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The drawer item is reselected on every resume, defaulting to 0 when the extra is absent.
        int selectedDrawerItem = getIntent().getIntExtra("extra_selected_drawer_item", 0);
        selectMenuItem(selectedDrawerItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When isFromDrawer is false, the && short-circuits, so no menu is inflated and false is
        // returned.
        return isFromDrawer && createOptionsMenuWithId(menu, R.menu.browse, R.menu.browse_debug);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (overlayFragment != null) {
            // The overlay gets the key first, and the default handling runs only if it does not
            // consume it.
            return overlayFragment.handleVolumeKey(keyCode, event) || super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (overlayFragment != null) {
            return overlayFragment.handleKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onIntroFinished() {
        // Removing the intro overlay also releases the orientation lock. Without an overlay, an
        // active onboarding is removed instead, and with neither nothing happens.
        if (overlayFragment != null) {
            getFragmentManager()
                    .beginTransaction()
                    .remove(overlayFragment)
                    .commitAllowingStateLoss();

            overlayFragment = null;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        else if (onboardingFragment != null) {
            removeOnboarding();
        }
    }

    /**
     * Returns true only if an intro id is configured and its bundled asset reports ready. A
     * missing or unready asset is logged and gives false.
     */
    private boolean isIntroReady() {
        String id = com.cyrelor.base.Application.properties.getIntroId();
        if (id != null) {
            AssetProvider.LoadStatus loadStatus = BundledAssetProvider.getInstance().getStatus(id);
            if (loadStatus != null && loadStatus.isReady()) {
                return true;
            } else {
                Log.w(LOG_TAG, "intro work not on device or not ready");
            }
        }

        return false;
    }

    private void showIntro() {
        Intent intent = new Intent(this, IntroActivity.class);
        startActivity(intent);
    }

    private boolean shouldShowOnboarding() {
        return com.cyrelor.base.Application.properties.getHasOnboarding();
    }

    private void showOnboarding() {
        // The user is signed out before onboarding is shown.
        ApiFactory.signOut(this);

        // hide action bar while the onboarding is active
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The flag is stored when onboarding starts, so a skipped or interrupted onboarding is not
        // offered again.
        PreferenceManager
                .getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("seen_onboarding", true)
                .apply();

        onboardingFragment = OnboardingFragment.newInstance();
        // On a fresh start this wrapper forwards skips to the activity; after recreation, onCreate
        // sets the activity itself as the listener.
        onboardingFragment.setListener(new OnboardingFragment.OnboardingListener() {
            @Override
            public void onSkipped() {
                CollectionActivity.this.onSkipped();
            }
        });

        onboardingFragment.setAnimationCallbacks(new AnimationFragment.AnimationCallbacks() {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd() {
                // When the animation ends, the fragment is removed and the action bar that was
                // hidden above is shown again.
                removeOnboarding();

                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.show();
                }
            }

            @Override
            public void onRepeat() {

            }

            @Override
            public void onCancel() {

            }
        });

        getFragmentManager()
                .beginTransaction()
                .add(R.id.drawer_layout, onboardingFragment, "onboarding")
                .commit();
    }

    @Override
    public void onSkipped() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // animate the onboarding out
        transaction.setCustomAnimations(0, R.animator.slide_down);
        // The fragment is only hidden with a slide-down exit animation, so it stays added and
        // onboardingFragment stays set.
        transaction.hide(onboardingFragment);

        transaction.commitAllowingStateLoss();
    }

    private void removeOnboarding() {
        // onboardingFragment must be non-null here; it is cleared after the removal is committed.
        getFragmentManager().beginTransaction().remove(onboardingFragment).commitAllowingStateLoss();
        onboardingFragment = null;
    }

    /**
     * days is also used as the minimum launch count. For example, with 5 launches and 2 days since
     * the first launch the method returns, but at 3 days or more the dialog is shown.
     */
    private void maybeShowRateUsDialog(int launchCount, long firstLaunchTime) {
        long days = 3;

        // check to see if the app has launched at least 3 times
        if (launchCount < days) return;

        // check to see if the app has been installed for 3 days
        long dateTime = firstLaunchTime + days * DateUtils.DAY_IN_MILLIS;
        if (System.currentTimeMillis() < dateTime) return;

        // show the rate us dialog
        final Context context = getApplicationContext();
        String app_name = com.cyrelor.base.Application.properties.getProperty("APP_NAME");
        if (app_name == null) {
            // "StoryReader" is used when no APP_NAME property is set.
            app_name = "StoryReader";
        }
        // The app name is substituted into the title's format string.
        final String title = String.format(getString(R.string.rate_us_title), app_name);
        final CharSequence message = getText(R.string.rate_us_message);
        final CharSequence positive = getText(R.string.rate_us_positive);
        final CharSequence negative = getText(R.string.rate_us_negative);
        final CharSequence later = getText(R.string.rate_us_later);

        final Context themeContext = new ContextThemeWrapper(this, R.style.Theme_Cyrelor_Dialog);
        Dialog dialog = new AlertDialog.Builder(themeContext)
                .setTitle(FontManager.applyPrimaryBold(title))
                .setMessage(FontManager.applyPrimaryNormal(message))
                .setPositiveButton(
                        FontManager.applyPrimaryNormal(positive),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // don't bother me anymore, our final answer is a happy yes
                                PreferenceManager
                                        .getDefaultSharedPreferences(context)
                                        .edit()
                                        .putBoolean("ok_to_show_rate_us", false)
                                        .apply();

                                dialog.dismiss();

                                Application.openInPlayStore(context);
                            }
                        })
                .setNegativeButton(
                        FontManager.applyPrimaryNormal(negative),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // don't bother me anymore, our final answer is a happy no
                                PreferenceManager
                                        .getDefaultSharedPreferences(context)
                                        .edit()
                                        .putBoolean("ok_to_show_rate_us", false)
                                        .apply();

                                dialog.dismiss();
                            }
                        })
                .setNeutralButton(
                        FontManager.applyPrimaryNormal(later),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setCancelable(false)
                .create();

        dialog.show();
        // The divider colour is applied after show(), once the dialog's views exist.
        TitleDividerDialog.applyDividerColor(themeContext, dialog);
    }
}
