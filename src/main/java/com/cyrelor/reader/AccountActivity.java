/*
 * Hosts the account screens (sign-in, sign-up and reset password) as fragments in one container.
 * The first screen comes from the "extra_account_intent" extra, and each later screen is pushed on
 * the back stack. A back stack listener finishes the activity once the stack is empty. As the
 * UserCallback, it saves the returned user to UserSession and re-registers the device through
 * RegistrationIntentService. onUserLoaded then finishes at once, while onUserUpdated first shows a
 * verification dialog whose OK button finishes.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.account.UserSession;
import com.cyrelor.base.callbacks.UserCallback;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.dialogs.TitleDividerDialog;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.service.RegistrationIntentService;
import com.tsunamituna.reader.R;

public class AccountActivity extends BaseActivity implements UserCallback {

    static final String TAG = AccountActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        final FragmentManager fragmentManager = getFragmentManager();
        // Every transaction here calls addToBackStack, so even the first fragment is a stack
        // entry. Popping that last entry drops the count to 0, and this listener then closes the
        // activity.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    finish();
                }
            }
        });

        //Set up the actionbar with our toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setLogo(R.drawable.logo);
            setSupportActionBar(toolbar);
        }

        // The display options and title are applied only when an action bar exists.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);

            final PackageManager pm = getPackageManager();
            ActivityInfo activityInfo = null;
            // If the component is not found, activityInfo stays null and the title below falls
            // back to an empty string.
            try {
                activityInfo = pm.getActivityInfo(getComponentName(),
                        PackageManager.GET_META_DATA);
            } catch(PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Activity does not have a label property defined: ", e);
            }

            setTitle(activityInfo == null ? "" : activityInfo.loadLabel(pm).toString());
        }

        // The initial fragment is added only on a fresh start; on recreation the FragmentManager
        // restores the fragments and back stack itself.
        if (savedInstanceState == null) {
            // determine what fragment we should show from the intent's extras
            final Bundle extras = getIntent().getExtras();

            // Missing extras and a missing key both default to "extra_signin". A value that
            // matches neither case adds no fragment, because the switch has no default branch.
            String extra_account_intent = extras == null
                    ? "extra_signin"
                    : extras.getString("extra_account_intent", "extra_signin");

            switch (extra_account_intent) {
                case "extra_signup": {
                    String tag = SignupFragment.class.getName();
                    // A fragment already registered under this tag is reused; otherwise a new one
                    // is created.
                    SignupFragment signUpFragment = (SignupFragment) fragmentManager.findFragmentByTag(tag);
                    if (signUpFragment == null) {
                        signUpFragment = new SignupFragment();
                    }

                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.account_fragment_container, signUpFragment)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();

                    break;
                }

                case "extra_signin": {
                    String tag = SigninFragment.class.getName();
                    SigninFragment signInFragment = (SigninFragment) fragmentManager.findFragmentByTag(tag);
                    if (signInFragment == null) {
                        signInFragment = new SigninFragment();
                    }

                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.account_fragment_container, signInFragment)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();

                    break;
                }

            }
        }
    }

    // Popping the last back stack entry lets the back stack listener finish the activity.
    @Override
    public void onBackPressed() {
        getFragmentManager().popBackStack();
    }

    // Transitions the user to sign up (SignupFragment).
    @Override
    public void showSignup() {
        FragmentManager fragmentManager = getFragmentManager();
        String tag = SignupFragment.class.getName();

        SignupFragment signUpFragment = (SignupFragment) fragmentManager.findFragmentByTag(tag);
        if (signUpFragment == null) {
            signUpFragment = new SignupFragment();
        }

        fragmentManager
                .beginTransaction()
                .replace(R.id.account_fragment_container, signUpFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    // Transitions the user to reset password (ResetPasswordFragment)
    @Override
    public void showResetPassword() {
        FragmentManager fragmentManager = getFragmentManager();
        String tag = ResetPasswordFragment.class.getName();
        ResetPasswordFragment resetPasswordFragment = (ResetPasswordFragment) fragmentManager.findFragmentByTag(tag);

        if (resetPasswordFragment == null) {
            resetPasswordFragment = new ResetPasswordFragment();
        }

        fragmentManager
                .beginTransaction()
                .replace(R.id.account_fragment_container, resetPasswordFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();

    }

    /**
     * A plain load saves the user, re-registers the device and closes the account screen
     * immediately.
     */
    @Override
    public void onUserLoaded(User user) {
        UserSession.getInstance(this).saveUser(user);

        resetTokenAndRegister();

        finish();
    }

    @Override
    public void onUserUpdated(User user) {
        UserSession.getInstance(this).saveUser(user);
        // The dialog is only posted here, so resetTokenAndRegister runs before the dialog appears
        // when this is called on the main thread. The activity finishes only when the user presses
        // OK.
        showSignUpVerifyDialog(user.id);

        resetTokenAndRegister();
    }

    private void showSignUpVerifyDialog(String userId) {
        // The wrapper applies the dialog theme to the builder without changing the activity's own
        // theme.
        final Context context = new ContextThemeWrapper(this, R.style.Theme_Cyrelor_Dialog);
        Analytics.getInstance().trackSignUpPrompt(userId);

        final CharSequence title = getText(R.string.sign_up_verify_title);
        final CharSequence body = getText(R.string.sign_up_verify_body);
        final CharSequence ok = getText(R.string.ok_label);

        // Posting to the main looper builds and shows the dialog on the UI thread, whichever
        // thread delivered the callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = new AlertDialog.Builder(context)
                        .setTitle(FontManager.applyPrimaryBold(title))
                        .setMessage(FontManager.applyPrimaryNormal(body))
                        .setPositiveButton(
                                FontManager.applyPrimaryNormal(ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                        .create();
                dialog.show();

                // The divider colour is applied after show(), once the dialog's views exist.
                TitleDividerDialog.applyDividerColor(context, dialog);
            }
        });
    }

    /**
     * Clears the sent-token flag and starts {@link RegistrationIntentService} so the device
     * registers again.
     */
    @SuppressLint({"ApplySharedPref", "CommitPrefEdits"})
    private void resetTokenAndRegister() {
        // commit() writes synchronously, so the flag is already stored as false when startService
        // is called on the next line.
        PreferenceManager
                .getDefaultSharedPreferences(AccountActivity.this)
                .edit()
                .putBoolean("sentTokenToServer", false)
                .commit();

        startService(new Intent(AccountActivity.this, RegistrationIntentService.class));
    }
}
