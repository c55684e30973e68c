/*
 * Sign-in screen whose host activity must implement UserCallback; the sign-up and password-reset
 * links are forwarded straight to that callback. Pressing the sign-in button reads the email and
 * password and runs the inherited validateCredentials. It then sends a SigninParams holding the
 * email and the md5Hex of the password through the ApiClient. A successful response goes to the
 * host's onUserLoaded. An HTTP 404 or 401 maps to the invalid-email or invalid-password message,
 * and every other failure shows a generic error.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrelor.base.callbacks.UserCallback;
import com.cyrelor.base.core.util.StringHelper;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.SigninParams;
import com.cyrelor.base.net.models.User;
import com.tsunamituna.reader.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SigninFragment
        extends BaseFragment {

    private UserCallback listener;
    private EditText emailField;
    private EditText passwordField;

    @Override
    protected void onAttachToContext(Context context) {
        super.onAttachToContext(context);

        // Fails fast on attach, so the unchecked listener calls in the click handlers cannot reach
        // a host of the wrong type.
        if(!(context instanceof UserCallback)) {
            throw new IllegalStateException("Parent must implement " + UserCallback.class
                    .getName());
        }
        listener = (UserCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a late network response does not call into a detached host; the success
        // callback checks for this null.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fetched once per view creation and captured by the click handler, so every sign-in from
        // this view uses the same client.
        final ApiClient apiClient = ApiFactory.getApiClient(getActivity());
        final TextView title = (TextView) view.findViewById(R.id.signin_screen_title);
        // Fills the app name into the formatted title string.
        title.setText(getString(R.string.pref_signin_screen_title, getString(R.string.app_name)));

        TextView signUp = (TextView) view.findViewById(R.id.label_signup);
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showSignup();
            }
        });

        TextView iForgot = (TextView) view.findViewById(R.id.label_i_forgot);
        iForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showResetPassword();
            }
        });

        // Kept as fields and read inside the click handler, so the values sent are whatever the
        // fields hold when the button is pressed.
        emailField = (EditText) view.findViewById(R.id.signin_email);
        passwordField = (EditText) view.findViewById(R.id.signin_password);
        TextView signIn = (TextView) view.findViewById(R.id.signin_button);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();

                // basic validation of the entered credentials
                if(!validateCredentials(email, password)) {
                    return;
                }

                // The password is sent only as StringHelper.md5Hex of its text; the email is sent
                // as typed, without trimming.
                apiClient.signIn(new SigninParams(email, StringHelper.md5Hex(password)), new
                        Callback<User>() {
                            @Override
                            public void success(User user, Response response) {
                                if(listener != null) {
                                    listener.onUserLoaded(user);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Only HTTP failures carry a response status; other kinds, such as
                                // network or conversion failures, fall through to the generic
                                // message.
                                switch(error.getKind()) {
                                    case HTTP:
                                        int status = error.getResponse().getStatus();
                                        switch(status) {
                                            // For example, a 404 reply shows pref_invalid_email, a
                                            // 401 shows pref_invalid_password, and a 500 lands in
                                            // default.
                                            case 404:
                                                showError(R.string.pref_invalid_email);
                                                break;
                                            case 401:
                                                showError(R.string.pref_invalid_password);
                                                break;
                                            default:
                                                showError(R.string.pref_unknown_error);
                                        }
                                        break;
                                    default:
                                        showError(R.string.pref_unknown_error);
                                }
                            }
                        });
            }
        });
    }
}
