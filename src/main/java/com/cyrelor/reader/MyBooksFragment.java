/*
 * Shows the user's books in swipeable tabs: on device, in the cloud and, when subscriptions are
 * enabled, subscriptions. onCreateView builds the pager adapter on the child fragment manager, and
 * the adapter's instantiateItem keeps each tab fragment in a field and gives it this fragment as
 * owner. Page events hide sort lists during swipes, log analytics, refresh the cloud tab and
 * record currentPage, which updateMenu reads to set the edit and sort items. Between onStart and
 * onStop a connectivity receiver refreshes the device and cloud lists when the connection drops.
 * onViewCreated then jumps to a start tab from the arguments.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.FontManager;
import com.tsunamituna.reader.R;

/**
 * A Fragment that contains tabbed children for different My Books views.
 */
public class MyBooksFragment extends Fragment {

    /**
     * Shared by every instance; the static block adds only the connectivity-change action, so the
     * receiver gets nothing else.
     */
    private static final IntentFilter connectivityFilter = new IntentFilter();
    static {
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    private ViewPager viewPager;
    private MyBooksPagerAdapter pagerAdapter;
    private int currentPage = 0;

    /**
     * Live only between onStart and onStop. On a lost connection it refreshes both lists, and only
     * when both tab fragments already exist.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    // The extra defaults to false when absent, so a broadcast without it counts as
                    // connected and refreshes nothing.
                    boolean noConnectivity =
                            intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    if (noConnectivity) {
                        if (pagerAdapter != null &&
                                pagerAdapter.cloudFragment != null &&
                                pagerAdapter.onDeviceFragment != null) {
                            pagerAdapter.cloudFragment.refresh();
                            pagerAdapter.onDeviceFragment.refresh();
                        }

                    }
            }
        }
    };

    /**
     * The framework re-creates fragments with this no-argument constructor on restore, so state
     * must come from arguments, not constructor parameters.
     */
    public MyBooksFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_books, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // The child manager makes the tab fragments belong to this fragment, so they are kept and
        // restored along with it.
        FragmentManager fm = getChildFragmentManager();
        pagerAdapter = new MyBooksPagerAdapter(fm, this);
        viewPager.setAdapter(pagerAdapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        tabs.setViewPager(viewPager);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called over and over during a swipe; hiding sort options on both lists keeps an
                // open sort list from staying up after the tab changes.
                if (pagerAdapter != null) {
                    // Auto-hide sort list
                    if (pagerAdapter.cloudFragment != null) {
                        pagerAdapter.cloudFragment.setSortOptionsVisible(false);
                    }
                    if (pagerAdapter.onDeviceFragment != null) {
                        pagerAdapter.onDeviceFragment.setSortOptionsVisible(false);
                    }
                }
            }

            @Override
            public void onPageSelected(int selectedPage) {
                // Each tab logs its own event.
                switch (selectedPage) {
                    case 0:
                        Analytics.getInstance().trackMyBooksOnDevice();
                        break;
                    case 2:
                        Analytics.getInstance().trackMyBooksSubscription();
                        break;
                    case 1:
                        if (pagerAdapter != null && pagerAdapter.cloudFragment != null) {
                            pagerAdapter.cloudFragment.refresh();
                            Analytics.getInstance().trackMyBooksInCloud();
                        }
                        break;
                }
                // updateMenu reads this; it starts at 0 to match the on-device tab shown first.
                currentPage = selectedPage;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Track the initial page view
        Analytics.getInstance().trackMyBooksOnDevice();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so viewPager is already set. Without arguments the pager stays
        // on tab 0; a missing key also gives 0.
        Bundle args = getArguments();
        if (args != null) {
            int startTab = args.getInt("extra_start_tab", 0);
            viewPager.setCurrentItem(startTab);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Sets the host activity's title to the My Books string, styled by FontManager.
        super.onAttach(activity);

        // Update the Title
        activity.setTitle(FontManager.applyPrimaryNormal(activity.getText(R.string.title_activity_my_books)));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop; both use getActivity, which is non-null between
        // these calls.
        getActivity().registerReceiver(connectivityReceiver, connectivityFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    /**
     * Short-circuits on the first child that hid its sort options: if the cloud list hid its list,
     * the device and subscriptions lists are not asked. Tabs not yet created are skipped through
     * the null checks.
     */
    public boolean hideSortOptionsIfShown() {
        return (pagerAdapter.cloudFragment != null
                && pagerAdapter.cloudFragment.hideSortOptionsIfShown())
                || (pagerAdapter.onDeviceFragment != null
                && pagerAdapter.onDeviceFragment.hideSortOptionsIfShown())

                || (pagerAdapter.subscriptionsFragment != null
                && pagerAdapter.subscriptionsFragment.hideSortOptionsIfShown());
    }

    /**
     * Does nothing until the activity's menu exists, and also needs the on-device fragment and its
     * adapter, whatever tab is current.
     */
    public void updateMenu() {
        MyBooksActivity activity = (MyBooksActivity)getActivity();
        if (pagerAdapter != null && activity != null && activity.menuHelper.menu != null) {
            MenuItem editItem = activity.menuHelper.menu.findItem(R.id.action_edit);
            MenuItem sortItem = activity.menuHelper.menu.findItem(R.id.action_sort);

            if (editItem != null && pagerAdapter.onDeviceFragment != null && pagerAdapter.onDeviceFragment.adapter != null) {
                editItem.setTitle(R.string.action_edit);

                boolean hasItems;
                switch(currentPage) {
                    case 0:
                        // hasItems is true for a count of 1 or more; an empty list hides and
                        // disables both edit and sort.
                        hasItems = pagerAdapter.onDeviceFragment.adapter.getCount() > 0 ? true : false;
                        editItem.setEnabled(hasItems);
                        editItem.setVisible(hasItems);

                        // Leaves edit mode when the list is empty, since the edit item is hidden
                        // and could not be used to leave it.
                        if (!hasItems) {
                            pagerAdapter.onDeviceFragment.setEditMode(false);
                        }

                        sortItem.setEnabled(hasItems);
                        sortItem.setVisible(hasItems);

                        break;
                    case 1:
                        // The cloud tab never offers edit; only sort follows its list count.
                        editItem.setVisible(false);
                        editItem.setEnabled(false);

                        hasItems = pagerAdapter.cloudFragment.getListAdapter().getCount() > 0 ? true : false;
                        sortItem.setEnabled(hasItems);
                        sortItem.setVisible(hasItems);

                        break;
                    case 2:
                        // Same rules as the device tab, read from the subscriptions adapter.
                        hasItems = pagerAdapter.subscriptionsFragment.adapter.getCount() > 0 ? true : false;
                        editItem.setEnabled(hasItems);
                        editItem.setVisible(hasItems);

                        if (!hasItems) {
                            pagerAdapter.subscriptionsFragment.setEditMode(false);
                        }

                        sortItem.setEnabled(hasItems);
                        sortItem.setVisible(hasItems);

                        break;
                }
            }
        }
    }

    /**
     * Each created or restored tab fragment is stored in a field so the owner can reach it. A
     * field stays null until the pager first shows its position, so callers null-check these
     * fields.
     */
    class MyBooksPagerAdapter extends FragmentPagerAdapter {

        /**
         * Given to each tab fragment in instantiateItem so the tabs can call back into this
         * fragment.
         */
        private MyBooksFragment owner;
        public MyBooksInCloudFragment cloudFragment;
        public LocalBooksFragment onDeviceFragment;
        public LibraryFragment subscriptionsFragment;

        MyBooksPagerAdapter(FragmentManager fm, MyBooksFragment owner) {
            super(fm);
            this.owner = owner;
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when the fragment manager holds no fragment for the position; getCount
            // keeps positions within 0 to 2.
            switch (position) {
                case 0:
                    return new LocalBooksFragment();
                case 1:
                    return new MyBooksInCloudFragment();
                case 2:
                    return new LibraryFragment();
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each tab shown is stored and linked here: FragmentPagerAdapter calls getItem only
            // for positions the fragment manager does not already hold, so a tab restored after
            // recreation skips getItem.
            Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof LocalBooksFragment) {
                onDeviceFragment = (LocalBooksFragment) fragment;
                onDeviceFragment.setMyBooksFragment(owner);
            } else if (fragment instanceof MyBooksInCloudFragment) {
                cloudFragment = (MyBooksInCloudFragment) fragment;
                cloudFragment.setMyBooksFragment(owner);
            } else if (fragment instanceof LibraryFragment) {
                subscriptionsFragment = (LibraryFragment) fragment;
                subscriptionsFragment.setMyBooksFragment(owner);
            }
            return fragment;
        }

        /**
         * Returns 2 when subscriptions are disabled, so position 2 is never built and
         * subscriptionsFragment stays null.
         */
        @Override
        public int getCount() {
            // If we're not a subscriptions variant, don't show the Subscriptions tab
            return Application.properties.isSubscriptionEnabled() ? 3 : 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position order as getItem.
            switch (position) {
                case 0:
                    return getString(R.string.on_device_label);
                case 1:
                    return getString(R.string.in_cloud_label);
                case 2:
                    return getString(R.string.subscriptions_label);
            }
            return null;
        }
    }
}
