/*
 * Gives account screens one attach hook, input checks and toast messages. onAttachToContext runs
 * once per attach on every API level. validateCredentials checks the email first, then the
 * password, and each failed check shows a single long toast and returns false. Messages need the
 * fragment to be attached, and they are posted to the UI thread from whatever thread calls them.
 */
package com.cyrelor.reader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.util.Patterns;
import android.widget.Toast;

import com.tsunamituna.reader.R;

/**
 * Base of the account screens: attaching to the host, input checks and messages. Messages may be
 * shown from network callbacks, so they are posted to the UI thread.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Called once on attach, with the host activity, on every API level.
     */
    protected void onAttachToContext(Context context) {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        super.onAttach(context);
        // On API 23 and above, super.onAttach(Context) also calls onAttach(Activity), and that
        // method's level check keeps the hook from running twice.
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        //noinspection deprecation
        super.onAttach(activity);
        // From API 23 on, onAttach(Context) has already done it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    protected void showError(int messageId) {
        showMessage(messageId);
    }

    protected void showError(String message) {
        showMessage(message);
    }

    protected void showMessage(int messageId) {
        // getString needs the fragment to be attached, so a detached fragment shows nothing
        // instead of throwing.
        if (getActivity() != null) {
            showMessage(getString(messageId));
        }
    }

    /**
     * Dropped when the fragment is no longer attached.
     */
    protected void showMessage(final String message) {
        // Read once, so the Runnable uses the same activity that was checked, even if the fragment
        // detaches before the Runnable runs.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Shows the reason and returns false when the email is not an address.
     */
    protected boolean validateEmail(String email) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(R.string.pref_invalid_email);
            return false;
        }
        return true;
    }

    /**
     * Shows the reason and returns false for a bad email or an empty password.
     */
    protected boolean validateCredentials(String email, String password) {
        if (!validateEmail(email)) {
            return false;
        }
        // Only the empty string fails: a password of spaces passes, and a null password would
        // throw.
        if (password.isEmpty()) {
            showError(R.string.pref_invalid_password);
            return false;
        }
        return true;
    }
}
