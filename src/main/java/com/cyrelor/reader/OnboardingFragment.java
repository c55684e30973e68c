/*
 * Runs a three-page onboarding pager, Welcome, Login and MyBooks, over the rest of the screen. The
 * adapter lists page descriptions in step order, so a page index equals its step's ordinal, which
 * onPageSelected relies on to turn paging and the skip button on or off. A page's action button
 * reaches handlePageAction through the listener set in instantiateItem: Login opens a sign-in
 * dialog and, after success, moves on a page; MyBooks ends onboarding. Ending and the skip button
 * share skipOnboarding, which tells the listener and logs the finish. OnboardingPage is Parcelable
 * so a page description can travel in a Bundle.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.cyrelor.base.AnimationFragment;
import com.cyrelor.base.OAuth2Dialog;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.service.RegistrationIntentService;
import com.cyrelor.reader.views.OnboardingViewPager;
import com.tsunamituna.reader.R;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

/**
 * A Fragment that presents onboarding information and requests login.
 */
public class OnboardingFragment extends AnimationFragment {

    /**
     * Ordinals are page positions: Welcome 0, Login 1, MyBooks 2. Reordering these shifts both the
     * adapter pages and the parcel values.
     */
    public enum OnboardingStep {
        Welcome,
        Login,
        MyBooks
    }

    /**
     * Called when the user skips or presses the last page's done button.
     */
    public interface OnboardingListener {
        void onSkipped();
    }

    private OnboardingListener listener;

    private Button skipButton;
    private OnboardingViewPager pager;
    private OnboardingPagerAdapter pagerAdapter;
    private CircleIndicator pageIndicator;

    public static OnboardingFragment newInstance() {
        return new OnboardingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_onboarding, container, false);

        // consume all taps, so they don't fall through to the UI underneath
        ImageView imageView = (ImageView)rootView.findViewById(R.id.onboardingBackgroundImage);
        // An empty click handler still consumes the tap, so it does not reach views below.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // do nothing
            }
        });

        // skip button
        skipButton = (Button)rootView.findViewById(R.id.skipButton);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipOnboarding();
            }
        });

        // view pager
        pager = (OnboardingViewPager)rootView.findViewById(R.id.onboardingViewPager);
        FragmentManager fm = getChildFragmentManager();
        pagerAdapter = new OnboardingPagerAdapter(fm, this);
        pager.setAdapter(pagerAdapter);

        // page indicator
        pageIndicator = (CircleIndicator)rootView.findViewById(R.id.onboardingPageControl);
        pageIndicator.setViewPager(pager);

        // page change listener
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                // handle paging and skipping
                if (position == OnboardingStep.Welcome.ordinal()) {
                    pager.setPagingEnabled(true);
                    setSkipVisible(true);
                } else if (position == OnboardingStep.Login.ordinal()) {
                    pager.setPagingEnabled(false);
                    setSkipVisible(true);
                } else if (position == OnboardingStep.MyBooks.ordinal()) {
                    pager.setPagingEnabled(false);
                    setSkipVisible(false);
                }

                // Index into pages is valid because page positions and list indices match; the
                // page's title string is what gets logged.
                OnboardingPage page = pagerAdapter.pages.get(position);
                String title = getString(page.titleRes);

                Analytics.getInstance().trackOnboardingBrowsePage(title);
            }
        });

        // track that onboarding started
        Analytics.getInstance().trackOnboardingStart();

        return rootView;
    }

    public void setListener(OnboardingListener listener) {
        this.listener = listener;
    }

    /**
     * Welcome has no case here, so its action does nothing.
     */
    public void handlePageAction(final OnboardingPageFragment fragment, OnboardingPage page) {
        switch (page.step) {
            case Login:
                fragment.setButtonVisible(false);
                fragment.setSpinnerVisible(true);

                // Shown through the child manager with a back-stack entry, so the dialog belongs
                // to this fragment and Back pops it.
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.addToBackStack(null);

                OAuth2Dialog dialog = new OAuth2Dialog();
                dialog.setListener(new OAuth2Dialog.OAuth2Listener() {
                    @Override
                    public void onSignInSuccess() {
                        // hide spinner
                        fragment.setSpinnerVisible(false);

                        // getActivity is null once the fragment is detached, so the registration
                        // service starts only while it is added.
                        if (OnboardingFragment.this.isAdded()) {
                            Activity activity = OnboardingFragment.this.getActivity();
                            activity.startService(new Intent(activity, RegistrationIntentService.class));
                        }

                        // Delay the scroll
                        android.os.Handler handler = new Handler();
                        // The Handler posts to the thread it was created on; after 3000 ms paging
                        // is turned on and the pager moves from Login (1) to MyBooks (2).
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pager.setPagingEnabled(true);
                                int currentPage = pager.getCurrentItem();
                                pager.setCurrentItem(currentPage + 1);
                            }
                        }, 3000);
                    }

                    @Override
                    public void onSignInFailure() {
                        // Only logs; the spinner and hidden button are left as they are.
                        Log.e("OnboardingFragment", "User sign in failed.");
                    }

                    @Override
                    public void onDialogCancelled() {
                        // hide spinner
                        fragment.setSpinnerVisible(false);

                        // show button again
                        fragment.setButtonVisible(true);
                    }
                });
                dialog.show(ft, "dialog");

                // track that the login dialog was shown
                Analytics.getInstance().trackSignInStart();

                break;
            case MyBooks:
                skipOnboarding();
                break;
        }
    }

    /**
     * The listener is optional; the finish event is logged either way.
     */
    private void skipOnboarding() {
        if (listener != null) {
            listener.onSkipped();
        }

        // track that onboarding was skipped
        Analytics.getInstance().trackOnboardingFinish();
    }

    /**
     * GONE also frees the button's layout space; the null check covers calls before onCreateView.
     */
    private void setSkipVisible(boolean visible) {
        if (skipButton != null) {
            skipButton.setVisibility (visible ? View.VISIBLE : View.GONE);
        }
    }

    public static class OnboardingPage implements Parcelable {
        public static final Creator<OnboardingPage> CREATOR
                = new Creator<OnboardingPage>() {
            public OnboardingPage createFromParcel(Parcel in) {
                return new OnboardingPage(in);
            }

            public OnboardingPage[] newArray(int size) {
                return new OnboardingPage[size];
            }
        };

        public OnboardingPage(OnboardingStep step, int titleRes, int descriptionRes, int buttonRes) {
            this.step = step;
            this.titleRes = titleRes;
            this.descriptionRes = descriptionRes;
            this.buttonRes = buttonRes;
        }

        private OnboardingPage(Parcel in) {
            // Reads fields in the order writeToParcel writes them; the step comes back from its
            // ordinal, so it relies on the enum order being the same on both sides.
            step = OnboardingStep.values()[in.readInt()];
            titleRes = in.readInt();
            descriptionRes = in.readInt();
            buttonRes = in.readInt();
        }

        public OnboardingStep step;
        public int titleRes;
        public int descriptionRes;
        public int buttonRes;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt (step.ordinal());
            dest.writeInt (titleRes);
            dest.writeInt (descriptionRes);
            dest.writeInt (buttonRes);
        }

        /**
         * Equal only when step and all three resource ids match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (!(o instanceof OnboardingPage)) return false;

            OnboardingPage other = (OnboardingPage)o;
            boolean[] checks = new boolean[4];
            checks[0] = (step == other.step);
            checks[1] = (titleRes == other.titleRes);
            checks[2] = (descriptionRes == other.descriptionRes);
            checks[3] = (buttonRes == other.buttonRes);
            for (boolean b : checks) {
                if (!b) return false;
            }
            return true;
        };
    }

    class OnboardingPagerAdapter extends FragmentPagerAdapter {

        private OnboardingFragment owner;
        private ArrayList<OnboardingPageFragment> fragments;
        private ArrayList<OnboardingPage> pages;

        OnboardingPagerAdapter(FragmentManager fm, OnboardingFragment owner) {
            super(fm);
            this.owner = owner;

            // Pages are added in step order, so list index equals step ordinal; the Welcome page's
            // button resource is 0.
            fragments = new ArrayList();
            pages = new ArrayList();
            pages.add(new OnboardingPage(OnboardingStep.Welcome, R.string.onboarding_title_welcome,
                    R.string.onboarding_description_welcome, 0));
            pages.add(new OnboardingPage(OnboardingStep.Login, R.string.onboarding_title_login,
                    R.string.onboarding_description_login, R.string.onboarding_button_login));
            pages.add(new OnboardingPage(OnboardingStep.MyBooks, R.string.onboarding_title_my_books,
                    R.string.onboarding_description_my_books, R.string.onboarding_button_done));
        }

        @Override
        public Fragment getItem(int position) {
            // A position past the end of the cache makes a new page fragment and appends it;
            // otherwise the cached one at that index is reused.
            OnboardingPage page = pages.get(position);

            OnboardingPageFragment fragment;
            if (position > fragments.size() - 1) {
                fragment = OnboardingPageFragment.newInstance(page);
                fragments.add(fragment);
            } else {
                fragment = fragments.get(position);
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Every page shown gets its listener here, a page restored after recreation too,
            // since it skips getItem.
            final OnboardingPageFragment page = (OnboardingPageFragment) super.instantiateItem(container, position);
            // Wraps the action so handlePageAction gets the fragment returned here together with
            // the page description.
            page.setListener(new OnboardingPageFragment.OnPageActionListener() {
                @Override
                public void onPageActionClicked(OnboardingPageFragment fragment, OnboardingPage action) {
                    owner.handlePageAction(page, action);
                }
            });
            return page;
        }

        @Override
        public int getCount() {
            // Always 3, the pages added in the constructor.
            return pages.size();
        }
    }
}
