/*
 * Shows the settings screen inside the drawer layout and records analytics on view, start and
 * stop. A subscription card is revealed only when Application.properties reports subscriptions
 * enabled. Its button goes through manageSubscription, which picks the first valid
 * UserSubscription from the application's list. It then opens the Play Store subscriptions page,
 * deep-linked to that sku and this package when one is found. newIntent stores the drawer item
 * that onResume highlights.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.models.UserSubscription;
import com.tsunamituna.reader.R;

import java.util.List;

public class SettingsActivity extends DrawerActivity {

    /**
     * super.onCreate is not called directly here; DrawerActivity.initContent is called in its
     * place, and the annotation silences the lint check for the missing super call.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initContent(savedInstanceState, R.layout.activity_settings);
        setToolbarTitle(getString(R.string.settings_title));

        // When this is false the card keeps the layout's own visibility and no click listener is
        // attached to the button.
        if(Application.properties.isSubscriptionEnabled()) {
            findViewById(R.id.settings_subscription_card).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.manage_subscription_button)).setOnClickListener(new View
                    .OnClickListener() {
                @Override
                public void onClick(View v) {
                    manageSubscription();
                }
            });
        }
        Analytics.getInstance().trackSettingsView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the extra set by newIntent; an intent started without it selects item 0.
        selectMenuItem(getIntent().getIntExtra("extra_selected_drawer_item", 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return createOptionsMenuWithId(menu, R.menu.browse, R.menu.browse_debug);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().trackActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.getInstance().trackActivityStop(this);
    }

    public static Intent newIntent(Context context) {
        Intent i = new Intent(context, SettingsActivity.class);
        // Same key that onResume reads back to pick the drawer item.
        i.putExtra("extra_selected_drawer_item", 13);
        return i;
    }

    /**
     * Opens the store's subscription page for the first valid subscription's sku,
     * or the general subscriptions page if there is none.
     */
    public final void manageSubscription() {
        // The list may be null; the loop stops at the first entry whose isValid is set, so list
        // order decides which sku is used.
        List<UserSubscription> subscriptions =
                ((Application) getApplicationContext()).getSubscriptions().getSubscriptions();
        String subscription = "";
        if(subscriptions != null){
            for(UserSubscription sub : subscriptions){
                if(sub.isValid){
                    subscription = sub.sku;
                    openSubscriptionsPage(subscription);
                    return;
                }
            }
        }
        // Reached when the list is null, empty or has no valid entry, and selects the URL without
        // query parameters.
        openSubscriptionsPage("");
    }

    private void openSubscriptionsPage(String subscription) {
        Intent intent;
        // An empty sku selects the plain page; otherwise the sku and getPackageName() are
        // substituted into the query string.
        if(subscription.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/account/subscriptions"));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    String.format("https://play.google.com/store/account/subscriptions?sku=%s" +
                            "&package=%s", subscription, getPackageName())));
        }
        startActivity(intent);
    }
}
