/*
 * Base for screens that share a navigation drawer holding two stacked menus: a main menu of
 * destinations and a user account menu, switched by tapping the drawer's top section. A subclass's
 * onCreate calls initContent, which inflates the layout, wires the toolbar and drawer toggle,
 * builds the fixed menu entries with their Destination targets in navTargets, and reads which
 * entry this screen stands for. While started, the activity observes the app config state and the
 * user session. A config change appends server-defined extra entries once. A session change
 * refreshes the user header, the sign-in, sign-up and sign-out items, and an author-only
 * development entry. Options menu work is delegated to a shared ActivityMenuHelper.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrelor.base.AboutFragment;
import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.account.UserSession;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.dialogs.TitleDividerDialog;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.AppConfig;
import com.cyrelor.base.net.models.Navigation;
import com.cyrelor.base.views.TextView;
import com.cyrelor.reader.navigation.CollectionDestination;
import com.cyrelor.reader.navigation.ContentDestination;
import com.cyrelor.reader.navigation.DefaultCollectionDestination;
import com.cyrelor.reader.navigation.Destination;
import com.cyrelor.reader.navigation.MyBooksDestination;
import com.cyrelor.reader.navigation.SettingsDestination;
import com.cyrelor.reader.navigation.SubscriptionDestination;
import com.tsunamituna.reader.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class DrawerActivity extends BaseActivity implements Observer {
    /**
     * Static, so one value is shared by every drawer screen in the process. It is set to the id of
     * the last entry the user opened from the drawer.
     */
    private static AtomicInteger currentItemId = new AtomicInteger(0);

    /**
     * Declared abstract so each subclass supplies onCreate and calls initContent from it.
     * initContent is what calls BaseActivity's onCreate, which is why the missing-super lint
     * warning is suppressed.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected abstract void onCreate(Bundle savedInstanceState);

    private Toolbar toolbar;

    /**
     * Makes updateExtraNavItems append the config-defined entries only once per activity instance,
     * however many times the config state notifies.
     */
    private AtomicBoolean extraItemsAdded = new AtomicBoolean(false);

    private Menu navigationMenu;
    private NavigationView navigationView;
    private Menu userMenu;
    private NavigationView userNavigationView;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    /**
     * Menu item id to destination: 0 store, 11 subscription (only when enabled), 12 my books, 13
     * settings, 14 development (authors only), and 100 plus the list index for each config extra
     * item.
     */
    private Map<Integer, Destination> navTargets;
    private CharSequence mTitle = "";
    //find this out from the intent
    private int selectedDrawerItem;
    protected final ActivityMenuHelper menuHelper = new ActivityMenuHelper();
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same key that the launching intents use, so initContent reads it back
        // the same way after the activity is recreated.
        outState.putInt("extra_selected_drawer_item", this.selectedDrawerItem);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void initContent(Bundle savedInstanceState, int layoutId) {
        // Set up the drawer.
        super.onCreate(savedInstanceState);
        // Order matters here. The layout must be set before any findViewById. toolbar must be set
        // before setupDrawer, which binds the toggle to it. setupNavigation must run before
        // updateExtraNavItems, which adds to navigationMenu.
        this.setContentView(layoutId);
        // The cast result may be null if the layout has no toolbar; setupDrawer still passes the
        // field to the drawer toggle.
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            toolbar.setLogo(R.drawable.logo);
            setSupportActionBar(toolbar);
        }
        this.setupDrawer();
        this.setupNavigation();
        // Picks up a config that was already loaded before this activity existed. Later changes
        // arrive through update() once onStart registers the observer.
        updateExtraNavItems(Application.appConfigState);
        // Looks up this app's own package to fill the version label; a NameNotFoundException is
        // only printed and the label keeps its layout text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView textView = (TextView) findViewById(R.id.version_id);
            if (textView != null) {
                // The version name and the version code, turned into a string, are the two format
                // arguments of R.string.version_label.
                textView.setText(getString(R.string.version_label, getVersionName(pInfo), getVersionCode(pInfo)));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Saved state takes priority over intent extras, so a recreated activity keeps the value
        // written in onSaveInstanceState. With neither present the value is 0, the store entry's
        // id.
        Bundle bundle = savedInstanceState == null ? this.getIntent().getExtras() : savedInstanceState;
        this.selectedDrawerItem = bundle != null ? bundle.getInt("extra_selected_drawer_item", 0) : 0;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so each return to any drawer screen checks the update flags again.
        showUpdateDialog(this);
        // Registered here and removed in onStop, so the shared observables do not notify or hold
        // on to this activity while it is stopped.
        Application.appConfigState.addObserver(this);
        UserSession.getInstance(this).addObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Application.appConfigState.deleteObserver(this);
        UserSession.getInstance(this).deleteObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // userMenu is assigned in setupNavigation, so this depends on initContent having run in
        // onCreate. Clearing the check marks keeps a tapped sign-in or sign-up item from staying
        // highlighted when the user returns.
        int size = userMenu.size();
        for (int i = 0; i < size; i++) {
            userMenu.getItem(i).setChecked(false);
        }
        // Session changes made while the activity was stopped were not observed, so the header is
        // refreshed here on every resume.
        updateUserSection(UserSession.getInstance(getApplicationContext()));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void update(final Observable observable, final Object o) {
        if (observable instanceof com.cyrelor.base.Application.AppConfigState) {
            updateExtraNavItems((com.cyrelor.base.Application.AppConfigState) observable);
        }
        if (observable instanceof UserSession) {
            updateUserSection((UserSession) observable);
        }
    }

    /**
     * Reads the session on the calling thread and posts the view changes to the UI thread. Logged
     * in: the on icon, the user's name and email, and only sign-out visible. Logged out: the off
     * icon, an empty name, the sign-in label in the email slot, and only sign-in and sign-up
     * visible.
     */
    private void updateUserSection(final UserSession userSession) {
        final boolean loggedIn = userSession.isLoggedIn();
        final int logo = loggedIn ? R.drawable.ic_user_on : R.drawable.ic_user_off;
        final String userEmail = loggedIn ? userSession.getUserEmail() : getString(R.string.sign_in_sign_up_label);
        final String userName = loggedIn ? userSession.getUserName() : "";

        //need this inflated in xml since we are using it locally
        final ImageView userImage = (ImageView) findViewById(R.id.user_logo);
        final TextView usernameView = (TextView) findViewById(R.id.nameLabel);
        final TextView emailView = (TextView) findViewById(R.id.emailLabel);
        runOnUiThread(new Runnable() {
            public void run() {
                userImage.setImageDrawable(getDrawable(logo));
                usernameView.setText(userName);
                emailView.setText(userEmail);

                if (loggedIn) {
                    userMenu.findItem(R.id.nav_sign_in).setVisible(false);
                    userMenu.findItem(R.id.nav_sign_up).setVisible(false);
                    userMenu.findItem(R.id.nav_sign_out).setVisible(true);
                } else {
                    userMenu.findItem(R.id.nav_sign_in).setVisible(true);
                    userMenu.findItem(R.id.nav_sign_up).setVisible(true);
                    userMenu.findItem(R.id.nav_sign_out).setVisible(false);
                }
            }
        });
        //if the user changes, even if nav items are already added, they may still need to be removed.
        updateDevelopmentEntry(userSession);
    }

    /**
     * Assumes initContent found a toolbar and that the toolbar contains a toolbar_title view.
     */
    protected void setToolbarTitle(String title) {
        TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        textView.setText(title);
    }

    /**
     * Subclasses call this to highlight their own entry; an id with no menu item is ignored
     * because findItem returns null.
     */
    protected void selectMenuItem(int menuItem) {
        MenuItem item = navigationMenu.findItem(menuItem);
        if (item != null) {
            item.setChecked(true);
            item.setCheckable(true);
            item.setEnabled(true);
        }
    }

    private void setupNavigation() {
        navTargets = new HashMap<Integer, Destination>();
        // Set up the drawer
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationMenu = navigationView.getMenu();
        userNavigationView = (NavigationView) findViewById(R.id.user_nav_view);
        userMenu = userNavigationView.getMenu();
        //here we add our menu items by order of appearance
        navigationMenu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.drawer_store)).setIcon(R.drawable.drawer_icon_store);

        navigationMenu.add(Menu.NONE, 12, 2, getString(R.string.my_books_title)).setIcon(R.drawable.drawer_icon_my_books);
        //prefs
        navigationMenu.add(Menu.NONE, 13, 3, getString(R.string.settings_title)).setIcon(R.drawable.drawer_icon_settings);

        // The subscription entry and its target are added only when the app properties enable it.
        if (Application.properties.isSubscriptionEnabled()) {
            navigationMenu.add(Menu.NONE, 11, 1, getString(R.string.drawer_subscription)).setIcon(R.drawable.google_subs_icon);
            navTargets.put(11, new SubscriptionDestination());
        }
        navTargets.put(0, new DefaultCollectionDestination());
        navTargets.put(12, new MyBooksDestination());
        navTargets.put(13, new SettingsDestination());

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Marks the tapped item so it stays highlighted, then closes the drawer before
                // navigating.
                menuItem.setChecked(true);
                menuItem.setCheckable(true);
                menuItem.setEnabled(true);
                drawerLayout.closeDrawers();
                int selectedId = menuItem.getItemId();
                Destination target = navTargets.get(selectedId);
                // Tapping this activity's own destination starts nothing new.
                if (selectedDrawerItem != selectedId) {
                    // Each Destination builds its own intent. The base context is passed rather
                    // than the activity.
                    startActivity(target.createIntent(getBaseContext()));
                    currentItemId.set(selectedId);
                }
                //if we're already on the destination, do nothing.
                return true;
            }
        });

        final ImageView arrow = (ImageView) findViewById(R.id.arrow);
        final View topSection = findViewById(R.id.top_section);
        final LinearLayout navFooter = (LinearLayout) findViewById(R.id.nav_footer);
        // Shows one menu at a time. Opening the user menu hides the main menu and its footer
        // together and rotates the arrow forward; the other branch reverses both. The content
        // description is updated so accessibility services announce the next action.
        topSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //switch between the main menu and the user menu, depending on which one is visible.
                if (navigationView.getVisibility() == View.VISIBLE) {
                    arrow.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate_animation_forward));
                    topSection.setContentDescription(getString(R.string.close_user_menu_content_description));
                    navigationView.setVisibility(View.GONE);
                    navFooter.setVisibility(View.GONE);
                    userNavigationView.setVisibility(View.VISIBLE);
                } else {
                    arrow.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate_animation_backward));
                    topSection.setContentDescription(getString(R.string.open_user_menu_content_description));
                    navigationView.setVisibility(View.VISIBLE);
                    navFooter.setVisibility(View.VISIBLE);
                    userNavigationView.setVisibility(View.GONE);
                }
            }
        });

        // Handles the user menu. Sign-in and sign-up open AccountActivity with an extra naming the
        // form to show. Sign-out calls ApiFactory.signOut only when the session reports a
        // logged-in user. None of these branches changes item visibility; that is done in
        // updateUserSection.
        userNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                menuItem.setChecked(true);
                menuItem.setCheckable(true);
                menuItem.setEnabled(true);

                switch (menuItem.getItemId()) {
                    case R.id.nav_sign_in: {
                        Intent intent = new Intent(DrawerActivity.this, AccountActivity.class).putExtra("extra_account_intent", "extra_signin");
                        startActivity(intent);
                        break;
                    }
                    case R.id.nav_sign_out:
                        UserSession userSession = UserSession.getInstance(getApplicationContext());
                        if (userSession.isLoggedIn()) {
                            ApiFactory.signOut(getApplicationContext());
                        }
                        break;
                    case R.id.nav_sign_up: {
                        Intent intent = new Intent(DrawerActivity.this, AccountActivity.class).putExtra("extra_account_intent", "extra_signup");
                        startActivity(intent);
                        break;
                    }
                }
                return true;
            }
        });

        // The footer opens the about screen as a dialog fragment under a fixed tag.
        navFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutFragment dialog = new AboutFragment();
                dialog.show(getFragmentManager(), "about_fragment_tag");
            }
        });
    }

    /**
     * Must run after toolbar is assigned and before anything calls setDrawerEnabled, which uses
     * drawerLayout and drawerToggle.
     */
    void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle needs the toolbar, so it must be created after initContent has found the
        // toolbar. syncState matches the indicator to the drawer's current open state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /**
     * Passing true locks the drawer closed and replaces the drawer indicator with an up arrow that
     * calls onBackPressed. Passing false unlocks the drawer, restores the indicator and drops the
     * click listener. The action bar's home-as-up flag follows the argument in both cases.
     */
    protected void setDrawerEnabled(boolean enabled) {
        if (enabled) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.setToolbarNavigationClickListener(null);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /**
     * Acts only when a config is loaded and no extras were added yet. Each extra item at list
     * index i gets menu id i + 100 and sort order 1. For example, two items get ids 100 and 101
     * and appear after the store entry, next to subscription. Each maps to a ContentDestination
     * built from the item's type, id, menu id and title.
     */
    private void updateExtraNavItems(final com.cyrelor.base.Application.AppConfigState appConfigState) {
        final AppConfig cfg = appConfigState.config;
        //first do a check to see if I actually need to analyze this guy.
        if (cfg != null && !extraItemsAdded.get()) {
            List<Navigation.ExtraItem> extraItems = cfg.navigation == null ? null : cfg.navigation.extraItems;
            if (extraItems != null) {

                for (int i =0;i<extraItems.size();i++) {
                    final Navigation.ExtraItem extraItem = extraItems.get(i);
                    // Copied into a final local so each posted Runnable keeps its own index.
                    final int index = i;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            navigationMenu.add(Menu.NONE, (index + 100), 1, extraItem.title).setIcon(R.drawable.empty_icon);
                            navTargets.put((index + 100), new ContentDestination(extraItem.type, extraItem.id, (index + 100), extraItem.title));
                        }
                    });
                }
                // Set right after the Runnables are posted, before they run, so a second
                // notification cannot post duplicates. When the config has no extra items the flag
                // stays false, so a later config can still add them.
                extraItemsAdded.set(true);
            }
        }
    }

    /**
     * Called on every session refresh. For an author, id 14 is added only when navTargets has no
     * entry for it, so repeated refreshes add it once. For anyone else the item and its target are
     * removed.
     */
    private void updateDevelopmentEntry(UserSession userSession) {
        if (userSession.isAuthor()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    //key does not exist
                    if (navTargets.get(14) == null) {
                        navigationMenu.add(Menu.NONE, 14, 4,  getString(R.string.drawer_development)).setIcon(R.drawable.drawer_icon_development);
                        navTargets.put(14, new CollectionDestination(14, getString(R.string.drawer_development)));
                    }
                    //otherwise don't add another development option
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    //if we don't have the item, this will not fail.
                    navigationMenu.removeItem(14);
                    navTargets.remove(14);
                }
            });
        }
    }

    /**
     * Styles mTitle with the primary normal font and makes the action bar show it.
     */
    public void updateActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(FontManager.applyPrimaryNormal(mTitle));
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Passes -1 as the action menu id to mean there is none.
     */
    public boolean createOptionsMenu(Menu menu, int optionsMenuId) {
        return createOptionsMenuWithId(menu, optionsMenuId, -1);
    }

    /**
     * The helper inflates the menus first, then the title is refreshed, then the superclass result
     * is returned.
     */
    public boolean createOptionsMenuWithId(Menu menu, int optionsMenuId, int actionMenuId) {
        menuHelper.inflateMenu(this, menu, optionsMenuId, actionMenuId);
        updateActionBarTitle();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menuHelper.prepareMenu(this, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper returns true when it consumed the item; otherwise the item goes to the
        // superclass.
        if (!menuHelper.onMenuItemSelected(this, item)) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Application.updateRequired takes priority over updateAvailable. When required, the dialog
     * cannot be cancelled and its only button dismisses it and calls openInPlayStore, so it
     * reappears on each onStart while the flag holds. When only available, the flag is cleared
     * before showing, so the offer appears once until the flag is set again.
     */
    public void showUpdateDialog(final Activity appCompatActivity) {
        String appName = Application.properties.getProperty("APP_NAME");
        if (appName == null) {
            // Fallback app name used in the messages when the property is absent.
            appName = "Reader App";
        }
        if (Application.updateRequired) {
            CharSequence title = appCompatActivity.getText(R.string.update_required_title);
            String message = String.format(getString(R.string.update_required_message), appName);
            CharSequence buttonText = appCompatActivity.getText(R.string.dialog_positive);
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(appCompatActivity, R.style.Theme_Cyrelor_Dialog);
            Dialog dialog = new AlertDialog.Builder(contextThemeWrapper)
                    .setTitle(FontManager.applyPrimaryBold(title))
                    .setMessage(FontManager.applyPrimaryNormal(message))
                    .setPositiveButton(FontManager.applyPrimaryNormal(buttonText), new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            Application.openInPlayStore(appCompatActivity);
                        }
                    })
                    .setCancelable(false)
                    .create();
            dialog.show();
            // Called after show, once the dialog's views exist.
            TitleDividerDialog.applyDividerColor(contextThemeWrapper, dialog);
        } else if (Application.updateAvailable) {
            Application.updateAvailable = false;
            CharSequence title = appCompatActivity.getText(R.string.update_available_title);
            String message = String.format(getString(R.string.update_available_message), appName);
            CharSequence negative = appCompatActivity.getText(R.string.dialog_negative);
            CharSequence buttonText = appCompatActivity.getText(R.string.dialog_positive);
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(appCompatActivity, R.style.Theme_Cyrelor_Dialog);
            Dialog dialog = new AlertDialog.Builder(contextThemeWrapper)
                    .setTitle(FontManager.applyPrimaryBold(title))
                    .setMessage(FontManager.applyPrimaryNormal(message))
                    .setNegativeButton(FontManager.applyPrimaryNormal(negative), new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setPositiveButton(FontManager.applyPrimaryNormal(buttonText), new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            Application.openInPlayStore(appCompatActivity);
                        }
                    })
                    .setCancelable(false)
                    .create();
            dialog.show();
            TitleDividerDialog.applyDividerColor(contextThemeWrapper, dialog);
        }
    }

    private String getVersionName(PackageInfo pInfo) {
        return pInfo.versionName;
    }

    private String getVersionCode(PackageInfo pInfo) {
        // The int version code becomes a string so it fills the label's second format argument.
        return String.valueOf(pInfo.versionCode);
    }
}
