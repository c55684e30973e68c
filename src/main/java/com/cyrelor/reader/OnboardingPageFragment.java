/*
 * Shows one onboarding page: a title, a description and an optional action button, all described
 * by a parcelable OnboardingPage. newInstance stores the page in the arguments, and onCreateView
 * inflates the layout and wires the button. onActivityCreated runs after onCreateView, so the
 * views exist when it resolves the page and fills in its text. A button click reports this
 * fragment and its page to the listener given through setListener.
 */
package com.cyrelor.reader;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.cyrelor.base.views.TextView;
import com.tsunamituna.reader.R;

public class OnboardingPageFragment extends Fragment {

    private TextView titleView;
    private TextView descriptionView;
    private Button actionButton;
    private ProgressBar spinner;

    private OnPageActionListener listener;
    private OnboardingFragment.OnboardingPage page;

    public interface OnPageActionListener {
        void onPageActionClicked(OnboardingPageFragment fragment, OnboardingFragment.OnboardingPage page);
    }

    public static OnboardingPageFragment newInstance(OnboardingFragment.OnboardingPage page) {
        final Bundle args = new Bundle();
        // Stored under "page", the key onActivityCreated reads from both the saved state and the
        // arguments.
        args.putParcelable("page", page);
        final OnboardingPageFragment f = new OnboardingPageFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle args = getArguments();
        // A page in saved state wins over the one in the arguments, which a recreated fragment
        // keeps.
        if(savedInstanceState != null && savedInstanceState.containsKey("page")) {
            page = savedInstanceState.getParcelable("page");
        } else if (args != null) {
            page = args.getParcelable("page");
        }
        // With no page, the views keep their inflated content.
        if (page != null) {
            titleView.setText(getString(page.titleRes));
            descriptionView.setText(getString(page.descriptionRes));
            // A buttonRes of 0 means the page has no button, since 0 is never a valid Android
            // resource id.
            if (page.buttonRes != 0) {
                actionButton.setText(getString(page.buttonRes));
                setButtonVisible(true);
            } else {
                setButtonVisible(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_onboarding_page, container, false);
        // The title id is taken from the support library's R class, not from the app's R.
        titleView = (TextView) view.findViewById(android.support.v4.R.id.title);
        descriptionView = (TextView) view.findViewById(R.id.description);
        actionButton = (Button) view.findViewById(R.id.page_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until a listener is set and a page has been resolved.
                if(listener != null && page != null) {
                    listener.onPageActionClicked(OnboardingPageFragment.this, page);
                }
            }
        });
        spinner = (ProgressBar) view.findViewById(R.id.spinner);
        return view;
    }

    public void setListener(OnPageActionListener listener) {
        this.listener = listener;
    }

    /**
     * Both setters check for null, so a call made before onCreateView has no effect rather than
     * throwing.
     */
    public void setButtonVisible(boolean isVisible) {
        if(actionButton != null) {
            actionButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void setSpinnerVisible(boolean isVisible) {
        if(spinner != null) {
            spinner.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }
}
