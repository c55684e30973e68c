/*
 * Shows the app's About menu as a list dialog and opens whichever entry the user picks.
 * onCreateDialog builds the entry list from AppProperties, keeping each entry's string resource
 * id, and renders the labels in the primary font. The click listener passes the chosen id to
 * openEntry, which logs an analytics event and then opens mail, the store page, a web page or a
 * second dialog of acknowledgements. themeContext is set in onCreateDialog and reused by onStart
 * and showAcknowledgements, so both depend on the dialog having been created first.
 */
package com.cyrelor.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.dialogs.TitleDividerDialog;
import com.cyrelor.base.views.AcknowledgementItemView;
import com.tsunamituna.reader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * About dialog from the drawer footer: feedback, rate us, terms, privacy and acknowledgements.
 * Feedback, terms and privacy are listed only when FlavorConfig sets them.
 */
public class AboutFragment extends DialogFragment {

    /**
     * Dialog-themed wrapper of the activity, shared by both dialogs so they are styled alike.
     */
    private Context themeContext;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        themeContext = new ContextThemeWrapper(getActivity(), R.style.Theme_Cyrelor_Dialog);
        AppProperties properties = Application.properties;
        // The resource ids double as entry keys: the click position indexes this list, and
        // openEntry switches on the id. Example: with no support email, position 0 is
        // about_rate_us.
        final List<Integer> entries = new ArrayList<>();
        if (properties.getSupportEmail() != null) entries.add(R.string.about_feedback);
        entries.add(R.string.about_rate_us);
        if (properties.getTermsOfService() != null) entries.add(R.string.about_terms);
        if (properties.getPrivacyPolicy() != null) entries.add(R.string.about_privacy);
        entries.add(R.string.about_acknowledgements);

        CharSequence[] labels = new CharSequence[entries.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = FontManager.applyPrimaryNormal(getString(entries.get(i)));
        }
        Analytics.getInstance().trackAboutView();
        return new AlertDialog.Builder(themeContext)
                .setTitle(FontManager.applyPrimaryBold(properties.getAppName()))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openEntry(entries.get(which));
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, after onCreateDialog has set themeContext and getDialog() returns
        // the built dialog.
        TitleDividerDialog.applyDividerColor(themeContext, getDialog());
    }

    private void openEntry(int entry) {
        AppProperties properties = Application.properties;
        Analytics analytics = Analytics.getInstance();
        // An id outside these cases does nothing; every id that onCreateDialog adds has a case
        // here.
        switch (entry) {
            case R.string.about_feedback:
                analytics.trackFeedbackView();
                // The mailto URI carries only the address, with no subject or body.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + properties.getSupportEmail())));
                break;
            case R.string.about_rate_us:
                analytics.trackRateUsView();
                Application.openInPlayStore(getActivity());
                break;
            case R.string.about_terms:
                analytics.trackTermsView();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(properties.getTermsOfService())));
                break;
            case R.string.about_privacy:
                analytics.trackPrivacyView();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(properties.getPrivacyPolicy())));
                break;
            case R.string.about_acknowledgements:
                analytics.trackAcknowledgementsView();
                showAcknowledgements();
                break;
        }
    }

    /**
     * One AcknowledgementItemView per library, from two parallel string arrays.
     */
    private void showAcknowledgements() {
        String[] titles = getResources().getStringArray(R.array.acknowledgement_titles);
        String[] licenses = getResources().getStringArray(R.array.acknowledgement_licenses);
        LayoutInflater inflater = LayoutInflater.from(themeContext);
        LinearLayout list = new LinearLayout(themeContext);
        list.setOrientation(LinearLayout.VERTICAL);
        // titles drives the loop, so licenses must hold at least as many items, or licenses[i]
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < titles.length; i++) {
            // The item is inflated with list as parent so it gets that parent's layout params, but
            // it is attached separately by addView.
            AcknowledgementItemView item = (AcknowledgementItemView) inflater.inflate(R.layout.view_acknowledgement_item, list, false);
            item.bindText(titles[i], licenses[i]);
            list.addView(item);
        }
        ScrollView scroll = new ScrollView(themeContext);
        scroll.addView(list);
        Dialog dialog = new AlertDialog.Builder(themeContext)
                .setTitle(FontManager.applyPrimaryBold(getString(R.string.about_acknowledgements)))
                .setView(scroll)
                .create();
        dialog.show();
        TitleDividerDialog.applyDividerColor(themeContext, dialog);
    }
}
